/*
 * Queues UOM flight reports and posts them one at a time from a dedicated handler thread.
 * sendReport builds a task from structured data, and sendRawReport builds one from an
 * already-encoded packet; both append to sendQueue and call processQueue. The worker runnable
 * takes the head task only while isProcessing is false, and doSend encodes and signs it, then
 * posts it over HTTP. Each outcome (success, business error, retry or give-up) clears isProcessing
 * through a runnable posted to workerHandler, which restarts the queue. init, setBasicInfo and
 * setOrderId must supply non-empty values before any send is accepted.
 */
package com.Util.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.Util.uom.SM3Utils;
import com.fh.hdutil.UomStateManager;
import com.fh.util.Dbug;
import com.alrenia.bean.UomData;
import com.alrenia.interfaces.OperationListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * UOM数据上报器（带内存队列缓存+重发机制）
 *
 * 本类负责：二进制报文编码、网络异步发送/重发队列、SM3签名。
 */
public class UomReporter {

	private static final String TAG = "UomReporter";
	private static final String UOM_URL = "https://uom.receive.caacic.cn/ridData";

	// 重发参数：最大重试次数、基础间隔（乘以重试次数线性递增）
	private static final int MAX_RETRY_COUNT = 3;
	/**
	 * Retry delays grow linearly: 1000, 2000 and 3000 ms for the first, second and third retry.
	 */
	private static final long RETRY_DELAY_BASE = 1000; // 1秒
	// 任务之间的发送间隔
	private static final long SEND_INTERVAL_MS = 5;

	// 内存队列：使用无界线程安全队列，支持 offer/poll
	private final ConcurrentLinkedQueue<SendTask> sendQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Keeps exactly one task in flight: set inside processRunnable and cleared only by runnables
	 * posted to workerHandler after the task's outcome is known.
	 */
	private boolean isProcessing = false; // 队列处理状态标志

	// 单例
	private static volatile UomReporter instance;

	// 当前配置参数
	private String appId;
	private String appKey;
	private String orderId;
	// 产品型号、信用代码、平台信息（默认值在构造时初始化）
	private String uasModel;
	private String uscCode;
	private String platform;
	// 报文来源类型
	private int source;

	// 工作线程（用于处理队列）
	private final HandlerThread workerThread;
	private final Handler workerHandler;

	/**
	 * The thread must be started before getLooper is called, so the handler is bound to a running
	 * looper; uasModel and uscCode start from global state and can be replaced by setBasicInfo.
	 */
	private UomReporter() {
		workerThread = new HandlerThread("UomReporterWorker");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());

		// 初始化辅助字段（从全局状态获取）
		uasModel = UomStateManager.getInstance().getProductMode();
		uscCode = UomStateManager.getInstance().getUommakerId();
		platform = "Acme UAS";
	}

	public static UomReporter getInstance() {
		// Double-checked locking; the volatile field ensures other threads see a fully constructed
		// instance.
		if (instance == null) {
			synchronized (UomReporter.class) {
				if (instance == null) {
					instance = new UomReporter();
				}
			}
		}
		return instance;
	}

	/**
	 * 初始化客户端信息
	 *
	 * @param appId  应用ID
	 * @param appKey 应用密钥
	 * @param source 报文来源类型（为3时必须设置comm）
	 */
	public void init(String appId, String appKey, int source) {
		this.appId = appId;
		this.appKey = appKey;
		this.source = source;
	}

	/**
	 * 更新基础信息（产品型号、信用代码、平台信息，作为请求头发送）
	 */
	public void setBasicInfo(String uasModel, String uscCode, String platform) {
		this.uasModel = uasModel;
		this.uscCode = uscCode;
		this.platform = platform;
	}

	/**
	 * 设置当前飞行订单ID
	 *
	 * @param orderId 飞行订单ID
	 */
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * 发送数据上报任务（对外接口）
	 *
	 * 此方法为异步操作，数据将被放入重发队列并尽快尝试发送。
	 * 数据的重试由内部队列管理。
	 *
	 * @param data     待发送的数据对象
	 * @param callback 可选回调，用于接收最终的发送结果（成功或失败）
	 */
	public void sendReport(UomData data, OperationListener callback) {
		// 检查必须字段是否设置
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(orderId)) {
			if (callback != null) callback.onFailure("认证信息或orderId未设置");
			return;
		}
		if (TextUtils.isEmpty(uasModel) || TextUtils.isEmpty(uscCode) || TextUtils.isEmpty(platform)) {
			if (callback != null) callback.onFailure("产品型号、信用代码、平台信息未设置");
			return;
		}
		// With source 3 a negative comm is rejected here, so doSend can always emit the comm
		// header for such tasks; data must be non-null because its fields are read here and in the
		// SendTask constructor.
		if (source == 3 && data.comm < 0) {
			if (callback != null) callback.onFailure("source=3时，comm（通信状态）必须设置");
			return;
		}

		// 将任务封装入队并触发队列处理
		SendTask task = new SendTask(data, callback);
		sendQueue.offer(task);
		processQueue();
	}

	/**
	 * 网络恢复回调（公开方法，供外部在网络恢复时调用）
	 *
	 * 当检测到网络已恢复时调用此方法，将立即尝试处理队列中积压的任务。
	 */
	public void onNetworkAvailable() {
		Dbug.d(TAG, "网络已恢复，触发重发队列");
		processQueue();
	}

	/**
	 * 触发队列处理（如果队列中有任务且当前空闲，则立即处理）
	 */
	private void processQueue() {
		// Removing a pending run before posting collapses bursts of triggers into a single queued
		// run.
		workerHandler.removeCallbacks(processRunnable);
		workerHandler.post(processRunnable);
	}

	// 队列处理任务
	private final Runnable processRunnable = new Runnable() {
		@Override
		public void run() {
			// A trigger arriving while a task is in flight is dropped; the task's completion posts
			// its own processQueue, so nothing stays stranded.
			if (isProcessing) {
				Dbug.d(TAG, "正在处理队列，跳过本次触发");
				return;
			}
			if (sendQueue.isEmpty()) {
				Dbug.d(TAG, "队列为空，无任务处理");
				return;
			}
			// 取出队列头任务进行处理
			isProcessing = true;
			SendTask task = sendQueue.poll();
			// The null check covers a queue emptied between isEmpty and poll, and resets the flag
			// so later triggers are not blocked.
			if (task == null) {
				isProcessing = false;
				return;
			}
			doSend(task);
		}
	};

	/**
	 * 执行实际发送操作，并处理结果（成功、网络失败、业务错误）
	 */
	private void doSend(final SendTask task) {
		final UomData data = task.data;
		try {
			// 构造二进制报文（head + body）
			byte[] rawBody;
			int trueHeight;
			int comm;

			// 支持两种模式：
			// 1) 使用原始已编码报文体（SendTask.rawBody）直接作为报文体
			// 2) 使用 UomData 的结构化字段构建报文体
			if (task.rawBody != null) {
				rawBody = task.rawBody;
				// trueHeight/comm 优先使用 task 指定值，为-1时回退到 UomData 中的值
				trueHeight = task.trueHeight;
				comm = task.comm;
				if (data != null) {
					if (trueHeight == -1) trueHeight = data.trueHeight;
					if (comm == -1) comm = data.comm;
				}
			} else if (data != null) {
				rawBody = buildRequestBody(data);
				trueHeight = task.trueHeight != -1 ? task.trueHeight : data.trueHeight;
				comm = task.comm != -1 ? task.comm : data.comm;
			} else {
				// 无效任务，跳过并处理下一个
				if (task.callback != null) task.callback.onFailure("无效的任务数据");
				workerHandler.post(() -> {
					isProcessing = false;
					processQueue();
				});
				return;
			}
			// 计算SM3签名
			String hexBody = bytesToHex(rawBody);
			// The signature is computed over the upper-case hex text of the whole packet, keyed by
			// appKey, and is sent in the sign header.
			String sign = SM3Utils.encrypt(hexBody, appKey);

			// 准备HTTP请求参数
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/octet-stream");
			headers.put("appId", appId);
			headers.put("sign", sign);
			headers.put("source", String.valueOf(source));
			headers.put("orderId", orderId);
			headers.put("uasModel", uasModel);
			headers.put("uscCode", uscCode);
			headers.put("platform", platform);

			// 可选的高度与通信状态头
			if (trueHeight >= 0) {
				headers.put("height", String.valueOf(trueHeight));
			}
			if (source == 3 && comm >= 0) {
				headers.put("comm", String.valueOf(comm));
			}

			// 使用 HttpManager 异步发送
			HttpManager.getInstance().postBinaryAsync(UOM_URL, headers, rawBody,
					new OperationListener() {
						@Override
						public void onSuccess(String response) {
							// 业务成功：服务器返回JSON且code为"200"
							try {
								JSONObject json = new JSONObject(response);
								// Only a JSON body whose code is the string "200" counts as
								// success; any other code is treated as final and is never
								// retried.
								if ("200".equals(json.optString("code"))) {
									Dbug.d(TAG, "发送成功");
									if (task.callback != null) {
										task.callback.onSuccess("successful");
									}
									// 延迟后处理下一个任务
									workerHandler.postDelayed(() -> {
										isProcessing = false;
										processQueue();
									}, SEND_INTERVAL_MS);
								} else {
									// 业务错误，不重发，直接放弃
									String errorMsg = json.optString("msg", "未知错误");
									Dbug.w(TAG, "UOM返回业务错误: " + errorMsg);
									if (task.callback != null) {
										task.callback.onFailure("UOM错误: " + errorMsg);
									}
									workerHandler.postDelayed(() -> {
										isProcessing = false;
										processQueue();
									}, SEND_INTERVAL_MS);
								}
							} catch (Exception e) {
								Dbug.e(TAG, "解析响应异常: " + e.getMessage());
								// Unparseable responses go to retry, like network failures, not
								// straight to failure.
								retryOrFail(task, "解析响应异常: " + e.getMessage());
							}
						}

						@Override
						public void onFailure(String errorMsg) {
							// 网络失败，需重发（除非已达最大重试次数）
							Dbug.e(TAG, "网络发送失败: " + errorMsg);
							retryOrFail(task, "网络错误: " + errorMsg);
						}

						@Override
						public void onCancelled() {
							Dbug.w(TAG, "请求被取消");
							retryOrFail(task, "请求取消");
						}
					});
		} catch (Exception e) {
			Dbug.e(TAG, "构建报文异常: " + e.getMessage());
			if (task.callback != null) task.callback.onFailure("构建报文异常: " + e.getMessage());
			// 异常任务跳过，继续处理下一个
			workerHandler.postDelayed(() -> {
				isProcessing = false;
				processQueue();
			}, SEND_INTERVAL_MS);
		}
	}

	/**
	 * 重试或放弃当前任务（发送失败时调用）
	 */
	private void retryOrFail(SendTask task, String reason) {
		// retryCount goes 0→1→2→3 across retries, so a task is attempted at most four times before
		// its callback gets the final failure.
		if (task.retryCount < MAX_RETRY_COUNT) {
			task.retryCount++;
			long delay = RETRY_DELAY_BASE * task.retryCount; // 线性递增
			Dbug.d(TAG, "第" + task.retryCount + "次重试，延迟" + delay + "ms后重新入队");
			// The task is re-added at the tail of the queue after the delay, so tasks queued
			// meanwhile go out first.
			workerHandler.postDelayed(() -> {
				sendQueue.offer(task);
				processQueue();
			}, delay);
			// 释放处理状态，允许后续任务继续
			workerHandler.postDelayed(() -> {
				isProcessing = false;
				processQueue();
			}, SEND_INTERVAL_MS);
		} else {
			Dbug.e(TAG, "重试次数耗尽，放弃发送");
			if (task.callback != null) {
				task.callback.onFailure("重试失败: " + reason);
			}
			// 同样释放状态，避免阻塞后续任务
			workerHandler.postDelayed(() -> {
				isProcessing = false;
				processQueue();
			}, SEND_INTERVAL_MS);
		}
	}

	// ==================== 二进制报文构建 ====================

	private byte[] buildRequestBody(UomData data) {
		// Flags which of the 21 fields go into the body; the entries tied to runCategory,
		// relativeHeight, verticalSpeed and pressureHeight can be absent. Example: testUom sets
		// all four, so every flag is true.
		boolean[] present = new boolean[21];
		present[0] = true; present[1] = true; present[3] = true; present[4] = true;
		present[5] = true; present[6] = true; present[7] = true; present[8] = true;
		present[9] = true; present[12] = true; present[14] = true; present[15] = true;
		present[16] = true; present[17] = true; present[18] = true; present[19] = true;
		present[20] = true;
		present[2] = (data.runCategory != 0);
		if (data.relativeHeight != null) present[10] = true;
		if (data.verticalSpeed != null) present[11] = true;
		if (data.pressureHeight != null) present[13] = true;

		// 构建 X-Field (3字节，24位)
		byte[] xField = new byte[3];
		// Each X-Field byte carries seven presence bits, from 0x80 down to 0x02, and its low bit
		// is the extension bit: 1 on the first two bytes, 0 on the last. With all fields present
		// the three bytes are FF FF FE.
		int[] bitMasks = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02};
		// 组0 (Bit1-7)
		xField[0] = 0;
		for (int i = 0; i < 7; i++) if (present[i]) xField[0] |= bitMasks[i];
		xField[0] |= 0x01; // E=1
		// 组1 (Bit9-15)
		xField[1] = 0;
		for (int i = 7; i < 14; i++) if (present[i]) xField[1] |= bitMasks[i-7];
		xField[1] |= 0x01; // E=1
		// 组2 (Bit17-23)
		xField[2] = 0;
		for (int i = 14; i < 21; i++) if (present[i]) xField[2] |= bitMasks[i-14];
		xField[2] &= 0xFE; // E=0

		// 构建 Body
		ByteBuffer body = ByteBuffer.allocate(200);
		body.order(ByteOrder.LITTLE_ENDIAN);

		// Field order here must match the bit order in the X-Field, because receivers parse the
		// body by walking the set bits.
		if (present[0]) body.put(fixString(data.uniqueId, 20));
		if (present[1]) body.put(fixString(data.regMark, 8));
		if (present[2]) body.put((byte) data.runCategory);
		if (present[3]) body.put((byte) data.aircraftCategory);
		if (present[4]) body.put((byte) data.stationType);

		if (present[5]) {
			body.putInt(encodeLatLng(data.stationLongitude));
			body.putInt(encodeLatLng(data.stationLatitude));
		}
		if (present[6]) body.putShort(encodeHeight(data.stationHeight, 1000));

		if (present[7]) {
			body.putInt(encodeLatLng(data.aircraftLongitude));
			body.putInt(encodeLatLng(data.aircraftLatitude));
		}
		if (present[8]) body.putShort(encodeTrackAngle(data.trackAngle));
		if (present[9]) body.putShort(encodeGroundSpeed(data.groundSpeed));
		if (present[10]) body.putShort(encodeHeight(data.relativeHeight != null ? data.relativeHeight : 0.0, 9000));
		if (present[11]) body.put(encodeVerticalSpeed(data.verticalSpeed != null ? data.verticalSpeed : 0.0));
		if (present[12]) body.putShort(encodeHeight(data.geoHeight, 1000));
		if (present[13]) body.putShort(encodeHeight(data.pressureHeight != null ? data.pressureHeight : 0.0, 1000));

		if (present[14]) body.put((byte) data.runState);
		if (present[15]) body.put((byte) data.coordType);
		if (present[16]) body.put((byte) data.hAcc);
		if (present[17]) body.put((byte) data.vAcc);
		if (present[18]) body.put((byte) data.sAcc);

		if (present[19]) {
			// Writes the low 48 bits of the timestamp, least-significant byte first, matching the
			// body's little-endian order.
			long ts = data.timestamp;
			byte[] tsBytes = new byte[6];
			for (int i = 0; i < 6; i++) {
				tsBytes[i] = (byte) (ts & 0xFF);
				ts >>= 8;
			}
			body.put(tsBytes);
		}
		if (present[20]) body.put((byte) data.timeAcc);

		// 组装完整报文：[G1(1)][G2(1)][Length(1)][X-Field(3)][Body...]
		int bodyLen = body.position();
		byte[] bodyBytes = new byte[bodyLen];
		((Buffer) body).rewind();
		body.get(bodyBytes);

		ByteBuffer packet = ByteBuffer.allocate(6 + bodyLen);
		packet.order(ByteOrder.BIG_ENDIAN);
		packet.put((byte) 0xFF);
		packet.put((byte) 0x20);
		// The length byte holds bodyLen truncated to one byte; a full 72-byte body gives a 78-byte
		// packet.
		packet.put((byte) bodyLen);
		packet.put(xField);
		packet.put(bodyBytes);

		byte[] finalPacket = new byte[packet.position()];
		((Buffer) packet).rewind();
		packet.get(finalPacket);
		return finalPacket;
	}

	// ==================== 工具方法 ====================

	private byte[] fixString(String src, int len) {
		byte[] buf = new byte[len];
		if (src != null) {
			byte[] srcBytes = src.getBytes(StandardCharsets.US_ASCII);
			int copyLen = Math.min(srcBytes.length, len);
			// Right-aligns the ASCII bytes and leaves zero padding on the left, so "AB" with len 8
			// becomes six zero bytes, then 'A', 'B'. A longer string keeps only its first len
			// bytes.
			System.arraycopy(srcBytes, 0, buf, len - copyLen, copyLen);
		}
		return buf;
	}

	private int encodeLatLng(double deg) {
		if (Double.isNaN(deg)) return -1;
		// Scales degrees by 10^7: 114.18408 becomes 1141840800 and 22.703176 becomes 227031760;
		// values outside int range, like NaN, become -1.
		long val = Math.round(deg * 10_000_000);
		if (val > Integer.MAX_VALUE || val < Integer.MIN_VALUE) return -1;
		return (int) val;
	}

	private short encodeHeight(double height, int offset) {
		if (Double.isNaN(height)) return 0;
		// Adds the offset, then counts half-metre steps: 10.0 with offset 1000 gives 2020, and
		// 20.0 with offset 9000 gives 18040; results beyond the short range are clamped.
		int val = (int) Math.round((height + offset) * 2);
		if (val > Short.MAX_VALUE) val = Short.MAX_VALUE;
		if (val < Short.MIN_VALUE) val = Short.MIN_VALUE;
		return (short) val;
	}

	private short encodeTrackAngle(double angle) {
		if (Double.isNaN(angle)) return (short)0xFFFF;
		// Tenths of a degree, truncated: 10.0 gives 100 and 400.0 clamps to 3599; NaN maps to the
		// all-ones value.
		int val = (int) (angle * 10);
		if (val < 0) val = 0;
		if (val > 3599) val = 3599;
		return (short) val;
	}

	private short encodeGroundSpeed(double speed) {
		if (Double.isNaN(speed)) return (short)0xFFFF;
		// Tenths, truncated; the cast keeps the low 16 bits, so 4000.0 gives 40000, stored as the
		// bit pattern 0x9C40.
		int val = (int) (speed * 10);
		if (val < 0) val = 0;
		if (val > 65535) val = 65535;
		return (short) val;
	}

	private byte encodeVerticalSpeed(double speed) {
		if (Double.isNaN(speed)) return (byte)0xFF;
		boolean sign = speed < 0;
		// Sign-magnitude byte in half-units: 2.0 gives 0x04 and -3.5 gives 0x80|7 = 0x87;
		// magnitudes above 127 are clamped.
		int val = (int) (Math.abs(speed) * 2);
		if (val > 127) val = 127;
		return (byte) ((sign ? 0x80 : 0x00) | val);
	}

	private String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/**
	 * 发送已编码的原始报文（二进制体）。调用方负责传入完整的 rawBody。
	 */
	public void sendRawReport(byte[] rawBody, int trueHeight, int comm, OperationListener callback) {
		// 检查必需字段
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(orderId)) {
			if (callback != null) callback.onFailure("认证信息或orderId未设置");
			return;
		}
		if (TextUtils.isEmpty(uasModel) || TextUtils.isEmpty(uscCode) || TextUtils.isEmpty(platform)) {
			if (callback != null) callback.onFailure("产品型号、信用代码、平台信息未设置");
			return;
		}
		// Unlike sendReport, comm comes from the argument, and the raw packet is sent as given
		// without local encoding.
		if (source == 3 && comm < 0) {
			if (callback != null) callback.onFailure("source=3时，comm（通信状态）必须设置");
			return;
		}

		// 入队并触发处理
		SendTask task = new SendTask(rawBody, trueHeight, comm, callback);
		sendQueue.offer(task);
		processQueue();
	}

	// ==================== 测试方法 ====================

	public void testUom() {
		UomReporter reporter = UomReporter.getInstance();

		// 初始化客户端
		reporter.init("YOUR_APP_ID", "YOUR_APP_KEY", 1);
		// Shows the call order a caller needs: init, setBasicInfo and setOrderId before
		// sendReport. Source 1 lets comm stay -1 and keeps the comm header out.
		reporter.setBasicInfo("Demo Model", "000000000000000000", "Demo Platform");
		reporter.setOrderId("20200101-demoOrder");

		// 构建数据
		UomData tempData = new UomData();
		tempData.trueHeight = 120;
		tempData.comm = -1;
		tempData.uniqueId = "DEMO0000000000000001";
		tempData.regMark = "00000001";
		tempData.runCategory = 1;
		tempData.aircraftCategory = 1;
		tempData.stationType = 0;
		tempData.stationLongitude = 114.18408; tempData.stationLatitude = 22.703176;
		tempData.aircraftLongitude = 114.18408; tempData.aircraftLatitude = 22.703176;
		tempData.stationHeight = 10.0; tempData.trackAngle = 10.0; tempData.groundSpeed = 2.0;
		tempData.geoHeight = 10.0;
		tempData.runState = 2; tempData.coordType = 1;
		tempData.hAcc = 8; tempData.vAcc = 4; tempData.sAcc = 3;
		tempData.timestamp = System.currentTimeMillis();
		tempData.timeAcc = 1;
		tempData.relativeHeight = 20.0;
		tempData.verticalSpeed = 2.0;
		tempData.pressureHeight = 0.0;

		// 发送数据
		reporter.sendReport(tempData, new OperationListener() {
			@Override
			public void onSuccess(String result) {
				Dbug.i(TAG, "上报成功");
			}

			@Override
			public void onFailure(String error) {
				Dbug.i(TAG, "上报失败");
			}
		});
	}

	// 内部任务类
	private static class SendTask {
		/**
		 * Exactly one of data or rawBody is set by the constructors; doSend picks the encoding
		 * path from which one is non-null.
		 */
		UomData data; // 结构化数据（可选）
		byte[] rawBody; // 可选的原始已编码体
		int trueHeight;
		int comm;
		OperationListener callback;
		/**
		 * Survives re-enqueueing, so the retry limit counts attempts across the task's whole life.
		 */
		int retryCount;

		SendTask(UomData data, OperationListener callback) {
			this.data = data;
			this.callback = callback;
			this.retryCount = 0;
			// 默认从 UomData 中获取可选字段
			this.trueHeight = data.trueHeight;
			this.comm = data.comm;
		}

		SendTask(byte[] rawBody, int trueHeight, int comm, OperationListener callback) {
			this.rawBody = rawBody;
			this.trueHeight = trueHeight;
			this.comm = comm;
			this.callback = callback;
			this.retryCount = 0;
		}
	}
}
