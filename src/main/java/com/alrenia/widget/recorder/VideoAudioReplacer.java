/*
 * Builds a new MP4 that keeps only the first video track of an input file and, when an AudioSource
 * is given, adds an AAC track encoded from that source. The three-argument replaceAudio reads
 * video samples one by one. Before writing each sample, it feeds the encoder enough PCM to reach
 * that sample's timestamp, so the tracks stay aligned by byte count rather than by frame count.
 * The muxer can only start once the encoder reports its output format, so video samples read
 * before then are copied into a queue and flushed when it starts. At the end of video the audio is
 * padded with silence to a thirtieth of a second past the last sample, then drained to end of
 * stream. The other two overloads add media scanning: one synchronously, and one on a background
 * thread that posts its results to the main thread.
 */
package com.alrenia.widget.recorder;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.fh.util.Dbug;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 视频音频替换工具类
 * 用外部音频源替换视频音轨
 */
public class VideoAudioReplacer {
    private static final String TAG = "VideoAudioReplacer";
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    
    // 缓存视频帧的内部类
    private static class CachedVideoFrame {
        /**
         * Holds a private copy of one video sample until the muxer starts; both the data and the
         * BufferInfo must be copies because the read loop reuses videoBuffer and videoInfo for
         * every sample.
         */
        ByteBuffer data;
        MediaCodec.BufferInfo info;
        
        CachedVideoFrame(ByteBuffer data, MediaCodec.BufferInfo info) {
            this.data = data;
            this.info = new MediaCodec.BufferInfo();
            // The fields are copied instead of the reference so that later videoInfo.set calls
            // cannot change the cached timing and flags.
            this.info.set(info.offset, info.size, info.presentationTimeUs, info.flags);
        }
    }
    
    /**
     * 异步完成回调
     */
    public interface OnAudioReplaceListener {
        void onSuccess(String outputPath, Uri contentUri);
        void onFailure(Exception e);
    }
    
    /**
     * 异步用外部音频源替换视频音轨
     */
    public static void replaceAudio(final Context context,
                                     final String videoInputPath, 
                                     final String videoOutputPath, 
                                     final AudioSource audioSource,
                                     final OnAudioReplaceListener listener) {
        // A handler on the main looper makes every listener callback, success or failure, run on
        // the main thread whatever thread produced the result.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The whole transcode runs on this new thread, and the core overload releases audioSource
        // when it finishes.
        new Thread(() -> {
            try {
                // 1. 生成替换音轨后的视频
                boolean success = replaceAudio(videoInputPath, videoOutputPath, audioSource);
                if (!success) {
                    mainHandler.post(() -> {
                        if (listener != null) {
                            listener.onFailure(new Exception("音频替换失败"));
                        }
                    });
                    return;
                }
                
                // 2. 扫描文件并添加到 MediaStore
                MediaScannerConnection.scanFile(context,
                    new String[]{videoOutputPath},
                    new String[]{"video/mp4"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        // Success is reported only from this callback, so the listener hears of it
                        // after the scanner has processed the output path.
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // Android 10+ 设置 OWNER_PACKAGE_NAME
                            if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // A null uri skips the owner update, and onSuccess still receives
                                // that null; on Android 10 and later a non-null row is marked as
                                // owned by this app's package.
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, context.getPackageName());
                                context.getContentResolver().update(uri, values, null, null);
                            }
                            
                            mainHandler.post(() -> {
                                if (listener != null) {
                                    listener.onSuccess(videoOutputPath, uri);
                                }
                            });
                        }
                    });
            } catch (Exception e) {
                // Exceptions thrown while requesting the scan arrive here; the core overload
                // already turns its own failures into false.
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onFailure(e);
                    }
                });
            }
        }).start();
    }
    
    /**
     * 同步用外部音频源替换视频音轨，成功后触发媒体扫描
     * 
     * @param context 上下文
     * @param videoInputPath 输入视频路径
     * @param videoOutputPath 输出路径
     * @param audioSource 音频源（处理结束后由本方法释放）
     * @return 是否成功
     */
    public static boolean replaceAudio(Context context, 
                                       String videoInputPath, 
                                       String videoOutputPath, 
                                       AudioSource audioSource) {
        // Returns as soon as the scan has been requested; the owner update and its log happen
        // later in the scanner's callback, so they may not have run when this returns.
        boolean success = replaceAudio(videoInputPath, videoOutputPath, audioSource);
        if (success) {
            // 添加到 MediaStore
            try {
                MediaScannerConnection.scanFile(context,
                    new String[]{videoOutputPath},
                    new String[]{"video/mp4"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // Android 10+ 设置 OWNER_PACKAGE_NAME
                            if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, context.getPackageName());
                                context.getContentResolver().update(uri, values, null, null);
                                Dbug.d(TAG, "已标记 OWNER_PACKAGE_NAME: " + uri);
                            }
                        }
                    });
                Dbug.d(TAG, "媒体扫描已触发: " + videoOutputPath);
            } catch (Exception e) {
                // A failure to request the scan is only logged and does not change the returned
                // result.
                Dbug.w(TAG, "媒体扫描失败: " + e.getMessage());
            }
        }
        return success;
    }
    
    public static boolean replaceAudio(String videoInputPath, 
                                       String videoOutputPath, 
                                       AudioSource audioSource) {
        // The extractor is created before the try so the finally block can always release it; the
        // encoder and muxer start as null and are released only if they were created.
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaCodec audioEncoder = null;
        MediaMuxer muxer = null;
        // Tracks whether muxer.start has run; it decides whether video samples are written
        // directly or queued, and whether the output counts as valid.
        boolean muxerStarted = false;
        
        try {
            // 1. 提取视频轨道
            videoExtractor.setDataSource(videoInputPath);
            int videoTrackIndex = -1;
            MediaFormat videoFormat = null;
            
            for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
                MediaFormat fmt = videoExtractor.getTrackFormat(i);
                // Picks the first track whose MIME type starts with video/; every other track,
                // including any original audio, is never selected and so is not copied.
                if (fmt.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    videoTrackIndex = i;
                    videoFormat = fmt;
                    break;
                }
            }
            
            // Without a video track there is nothing to align audio with, so the method fails
            // before creating the muxer.
            if (videoTrackIndex < 0) {
                Dbug.e(TAG, "输入文件无视频轨道");
                return false;
            }
            
            videoExtractor.selectTrack(videoTrackIndex);
            Dbug.d(TAG, "视频轨道已选择: " + videoTrackIndex);
            
            // 2. 初始化混合器
            muxer = new MediaMuxer(videoOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The input video format goes to the muxer unchanged, so samples are copied without
            // re-encoding.
            int videoOutIdx = muxer.addTrack(videoFormat);
            Dbug.d(TAG, "输出视频轨道: " + videoOutIdx);
            
            // 3. 启动音频源
            if (audioSource != null) {
                // The source is started before its sample rate and channel count are read for the
                // encoder format.
                audioSource.start();
                Dbug.d(TAG, "音频源已启动");
            }
            
            if (audioSource != null) {
                // 4. 初始化音频编码器
                MediaFormat audioFormat = MediaFormat.createAudioFormat(
                    AUDIO_MIME,
                    audioSource.getSampleRate(),
                    audioSource.getChannelCount()
                );
                // Fixed at 128 kbps AAC Low Complexity; the sample rate and channel count come
                // from the source.
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, 
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                
                // The encoder is configured without a surface or crypto, so it takes PCM through
                // input buffers.
                audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME);
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();
                Dbug.d(TAG, "音频编码器已启动");
            }
            
            // 如果没有音频，立即启动muxer；如果有音频，在编码输出格式后启动muxer
            int audioOutputTrackId = -1;

            // Without an encoder there is no audio track to wait for, so the muxer starts with the
            // video track alone and every sample is written directly.
            if (audioEncoder == null) {
                muxer.start();
                muxerStarted = true;
            }
            
            // 初始化缓冲区
            int sampleRate = audioSource != null ? audioSource.getSampleRate() : 44100;
            // The fallbacks only keep these values defined; every path that uses them runs only
            // when an encoder exists, which needs a source.
            int channelCount = audioSource != null ? audioSource.getChannelCount() : 2;
            int bytesPerSample = channelCount * 2; // 16-bit = 2 bytes per sample
            // Example at 44100 Hz stereo: 4 bytes per sample frame and 4096 bytes of PCM per
            // 1024-sample AAC frame, which is 176400 bytes per second of audio.
            int bytesPerAACFrame = 1024 * bytesPerSample; // 每个AAC帧需要的音频字节数
            
            // The read buffer is at least 1 MB, and grows to the format's declared maximum sample
            // size when that is larger.
            int maxVideoSampleSize = 1024 * 1024; // 1MB
            if (videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                maxVideoSampleSize = Math.max(maxVideoSampleSize, videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
            ByteBuffer videoBuffer = ByteBuffer.allocateDirect(maxVideoSampleSize);
            MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
            
            // 视频帧缓冲队列
            Queue<CachedVideoFrame> videoFrameQueue = new LinkedList<>();
            
            // This count is only logged. The byte total declared next drives every audio timestamp
            // and catch-up target, so it must grow by exactly the bytes queued. The pending frame
            // holds PCM that was read from the source but not queued, because no encoder input
            // buffer was free.
            int videoFrameCount = 0;
            
            // 累积字节数同步：累计写入编码器的字节数
            long totalAudioBytesWrittenToEncoder = 0;
            // 已从音频源读取但尚未送入编码器的一帧PCM
            byte[] pendingAudioFrame = null;
            
            // 5. 主循环：读视频和写音频混合
            while (true) {
                // 读取视频帧
                int videoSampleSize = videoExtractor.readSampleData(videoBuffer, 0);
                
                // A negative size means the extractor has no more samples; videoInfo still holds
                // the last sample read, which the padding target below uses.
                if (videoSampleSize < 0) {
                    Dbug.d(TAG, "视频读取结束，总帧数: " + videoFrameCount);
                    
                    // 音频尾部补齐：静音补足到最后一帧视频之后
                    if (audioEncoder != null) {
                        // Example at 44100 Hz stereo with a last sample at 2,000,000 µs:
                        // (2,000,000 + 33,333) × 176400 ÷ 1,000,000 gives 358,679 bytes, so
                        // feeding stops after the 88th 4096-byte frame overall.
                        long targetAudioBytesFinal = (videoInfo.presentationTimeUs + (1000000L / 30)) * sampleRate * bytesPerSample / 1000000L;
                        
                        // 补充剩余的PCM数据到目标字节数
                        while (totalAudioBytesWrittenToEncoder < targetAudioBytesFinal) {
                            // A frame read from the source but not yet queued goes first; otherwise
                            // a zeroed array is silence, so the audio track reaches the end of the
                            // video.
                            byte[] bytesToFeed = pendingAudioFrame != null ? pendingAudioFrame : new byte[bytesPerAACFrame];
                            
                            // If no input buffer frees up within 10 ms nothing is queued and the
                            // loop tries again; the pending frame is cleared only once it has been
                            // queued.
                            int encInIdx = audioEncoder.dequeueInputBuffer(10000);
                            if (encInIdx >= 0) {
                                ByteBuffer encInBuf = audioEncoder.getInputBuffer(encInIdx);
                                encInBuf.clear();
                                encInBuf.put(bytesToFeed, 0, bytesPerAACFrame);
                                
                                // This uses the same byte-based timestamp as the main loop, so the
                                // silence continues directly after the real audio.
                                long ptUs = (totalAudioBytesWrittenToEncoder * 1000000L) / (sampleRate * bytesPerSample);
                                audioEncoder.queueInputBuffer(encInIdx, 0, bytesPerAACFrame, ptUs, 0);
                                totalAudioBytesWrittenToEncoder += bytesPerAACFrame;
                                pendingAudioFrame = null;
                            }
                            
                            // 如果已经达到目标，退出
                            if (totalAudioBytesWrittenToEncoder >= targetAudioBytesFinal) {
                                break;
                            }
                        }
                        
                        // 发送流结束标记
                        int encInIdx = audioEncoder.dequeueInputBuffer(10000);
                        // If this 10 ms attempt found no buffer, the drain loop below keeps
                        // retrying the end-of-stream marker until it is queued.
                        boolean eosQueued = encInIdx >= 0;
                        if (encInIdx >= 0) {
                            audioEncoder.queueInputBuffer(encInIdx, 0, 0, 0, 
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                        
                        // 确保所有发送的AAC帧都被读取
                        while (true) {
                            // The drain waits up to 10 ms per buffer, retries the end-of-stream
                            // marker until it is queued, and stops at end of stream.
                            if (!eosQueued) {
                                int eosIdx = audioEncoder.dequeueInputBuffer(0);
                                if (eosIdx >= 0) {
                                    audioEncoder.queueInputBuffer(eosIdx, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    eosQueued = true;
                                }
                            }
                            int encOutIdx = audioEncoder.dequeueOutputBuffer(audioInfo, 10000);
                            // When video ends before the encoder has reported its format, the
                            // muxer is started here and every queued video sample is written
                            // before any audio.
                            if (encOutIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                if (!muxerStarted) {
                                    audioOutputTrackId = muxer.addTrack(audioEncoder.getOutputFormat());
                                    muxer.start();
                                    // 写入仍在缓存中的视频帧
                                    while (!videoFrameQueue.isEmpty()) {
                                        CachedVideoFrame cached = videoFrameQueue.poll();
                                        muxer.writeSampleData(videoOutIdx, cached.data, cached.info);
                                    }
                                    muxerStarted = true;
                                }
                            } else if (encOutIdx >= 0) {
                                // Codec config buffers are released without being written to the
                                // muxer.
                                if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                    audioEncoder.releaseOutputBuffer(encOutIdx, false);
                                    continue;
                                }
                                
                                // Audio output is written only once the muxer has started and the
                                // audio track exists; a buffer that arrives earlier is released
                                // without being written.
                                if (muxerStarted && audioInfo.size > 0 && audioOutputTrackId >= 0) {
                                    ByteBuffer encOutBuf = audioEncoder.getOutputBuffer(encOutIdx);
                                    muxer.writeSampleData(audioOutputTrackId, encOutBuf, audioInfo);
                                }
                                
                                audioEncoder.releaseOutputBuffer(encOutIdx, false);
                                
                                if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    break;
                                }
                            } else if (encOutIdx != MediaCodec.INFO_TRY_AGAIN_LATER
                                    && encOutIdx != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                // Any other negative status ends the drain, while try-again and
                                // buffers-changed keep it waiting.
                                break;
                            }
                        }
                        
                        Dbug.d(TAG, "音频尾部处理完成，总字节: " + totalAudioBytesWrittenToEncoder);
                    }
                    
                    // When audio is being encoded, this stays false only if the encoder never
                    // reported its format; the output is then treated as a failure.
                    if (!muxerStarted) {
                        Dbug.e(TAG, "Muxer 未启动，输出无效");
                        return false;
                    }
                    Dbug.d(TAG, "音频替换成功");
                    return true;
                }
                
                int videoSampleFlags = videoExtractor.getSampleFlags();
                boolean isKeyFrame = (videoSampleFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                
                // The offset is 0 because readSampleData wrote at the start of videoBuffer; only
                // the sync flag is carried over, as the key-frame flag.
                videoInfo.set(0, videoSampleSize, videoExtractor.getSampleTime(), 
                                 isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                
                // The position and limit frame exactly this sample, which both writeSampleData and
                // the queue copy read.
                videoBuffer.position(0);
                videoBuffer.limit(videoSampleSize);
                
                videoFrameCount++;
                
                // 先喂增量音频
                if (audioEncoder != null) {
                    // 计算这个视频帧对应的目标音频字节数
                    long targetAudioBytes = (videoInfo.presentationTimeUs * sampleRate * bytesPerSample) / 1000000L;
                    
                    // 累积字节数同步：当累积字节数不足时，循环喂入音频帧
                    while (totalAudioBytesWrittenToEncoder < targetAudioBytes) {
                        // Example at 44100 Hz stereo: a sample at 100,000 µs targets 17,640 bytes,
                        // so five 4096-byte frames are fed, reaching 20,480. The next sample's
                        // target is then compared against that overshoot.
                        byte[] bytesToFeed = pendingAudioFrame != null ? pendingAudioFrame : new byte[bytesPerAACFrame];
                        // A pending frame is already full, so the read loop below is skipped for
                        // it.
                        int bytesFilled = pendingAudioFrame != null ? bytesPerAACFrame : 0;
                        pendingAudioFrame = null;
                        
                        // 从音频源读取数据
                        while (bytesFilled < bytesPerAACFrame) {
                            // Each read takes up to 2048 bytes; only what fits in the current AAC
                            // frame is copied, and the rest of that read is not kept.
                            byte[] readBuffer = new byte[2048];
                            int bytesRead = audioSource.read(readBuffer);
                            
                            // A negative count means the source has ended, so the rest of this
                            // frame is zeroed, which is silence.
                            if (bytesRead < 0) {
                                // 音频源结束
                                Arrays.fill(bytesToFeed, bytesFilled, bytesPerAACFrame, (byte) 0);  // 静音填充
                                bytesFilled = bytesPerAACFrame;
                                break;
                            } else if (bytesRead == 0) {
                                // 数据未就绪，短暂等待
                                try {
                                    // Zero bytes means no data is ready yet; the loop polls every
                                    // millisecond until the frame is full or the source ends.
                                    Thread.sleep(1);
                                } catch (InterruptedException ignored) {}
                            } else {
                                // 复制到目标缓冲区
                                int bytesToCopy = Math.min(bytesRead, bytesPerAACFrame - bytesFilled);
                                System.arraycopy(readBuffer, 0, bytesToFeed, bytesFilled, bytesToCopy);
                                bytesFilled += bytesToCopy;
                            }
                        }
                        
                        int encInIdx = audioEncoder.dequeueInputBuffer(10000);
                        if (encInIdx >= 0) {
                            ByteBuffer encInBuf = audioEncoder.getInputBuffer(encInIdx);
                            encInBuf.clear();
                            encInBuf.put(bytesToFeed, 0, bytesPerAACFrame);
                            
                            // PTS基于累积字节数（而非帧数）
                            long ptUs = (totalAudioBytesWrittenToEncoder * 1000000L) / (sampleRate * bytesPerSample);
                            // Example: with 8192 bytes already queued at 176400 bytes per second,
                            // this frame gets a timestamp of 46,439 µs.
                            audioEncoder.queueInputBuffer(encInIdx, 0, bytesPerAACFrame, ptUs, 0);
                            totalAudioBytesWrittenToEncoder += bytesPerAACFrame;
                        } else {
                            // 编码器输入暂不可用：保留已读数据，先读取编码器输出
                            pendingAudioFrame = bytesToFeed;
                            // The full frame is kept for the next attempt, and feeding stops so
                            // the output drain below can free encoder buffers.
                            break;
                        }
                    }
                    
                    // 读取编码器输出
                    while (true) {
                        // A timeout of 0 means draining never blocks the read loop; it takes only
                        // output that is already ready.
                        int encOutIdx = audioEncoder.dequeueOutputBuffer(audioInfo, 0);
                        if (encOutIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            if (!muxerStarted) {
                                audioOutputTrackId = muxer.addTrack(audioEncoder.getOutputFormat());
                                Dbug.d(TAG, "音频轨道已添加: " + audioOutputTrackId);
                                // Every track must be added before start, which is why video
                                // samples were queued until the audio format was known.
                                muxer.start();
                                Dbug.d(TAG, "Muxer 已启动，写入缓存视频帧 (" + videoFrameQueue.size() + ")");

                                // 先写入所有视频缓存，再继续音频输出
                                while (!videoFrameQueue.isEmpty()) {
                                    // Queued samples come before the current sample and any later
                                    // audio, so video is written in the order it was read.
                                    CachedVideoFrame cached = videoFrameQueue.poll();
                                    muxer.writeSampleData(videoOutIdx, cached.data, cached.info);
                                }

                                muxerStarted = true;
                            }
                        } else if (encOutIdx >= 0) {
                            if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                audioEncoder.releaseOutputBuffer(encOutIdx, false);
                                continue;
                            }
                            
                            if (muxerStarted && audioInfo.size > 0 && audioOutputTrackId >= 0) {
                                ByteBuffer encOutBuf = audioEncoder.getOutputBuffer(encOutIdx);
                                muxer.writeSampleData(audioOutputTrackId, encOutBuf, audioInfo);
                            }
                            audioEncoder.releaseOutputBuffer(encOutIdx, false);
                            
                            if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                break;
                            }
                        } else {
                            // Unlike the final drain, any status other than a format change or an
                            // output buffer, try-again included, ends this pass; the next video
                            // sample drains again.
                            break;  // TRY_AGAIN_LATER或其他错误，停止drain
                        }
                    }
                }
                
                // 音频准备好后，写入视频帧
                if (muxerStarted) {
                    // Muxer 已启动，直接写入视频帧
                    muxer.writeSampleData(videoOutIdx, videoBuffer, videoInfo);
                } else {
                    // 音频未就绪，缓存视频帧
                    ByteBuffer cachedData = ByteBuffer.allocateDirect(videoSampleSize);
                    // The sample is copied because videoBuffer is overwritten by the next read.
                    videoBuffer.position(0);
                    cachedData.put(videoBuffer);
                    // flip sets the limit to the copied size and the position to 0, so the muxer
                    // later reads the whole sample.
                    cachedData.flip();  // 设置为读模式
                    videoFrameQueue.offer(new CachedVideoFrame(cachedData, videoInfo));
                }
                
                // advance moves the extractor to the next sample, and clear restores videoBuffer's
                // full capacity for the next read.
                videoExtractor.advance();
                videoBuffer.clear();
            }
            
        } catch (Exception e) {
            Dbug.e(TAG, "音频替换失败: " + e.getMessage());
            // Every exception, from the extractor, encoder or muxer, becomes false; the finally
            // block still releases the resources.
            return false;
        } finally {
            // 清理资源
            if (audioEncoder != null) {
                // The encoder is stopped before it is released; both run only when an audio source
                // led to an encoder being created.
                audioEncoder.stop();
                audioEncoder.release();
            }
            if (muxer != null) {
                try {
                    // stop is guarded because it throws when the muxer never started, and release
                    // must still run after it.
                    muxer.stop();
                } catch (Exception ignored) {}
                muxer.release();
            }
            videoExtractor.release();
            if (audioSource != null) {
                // The source is released here in the finally block, so callers must not reuse it
                // after any overload returns.
                audioSource.release();
            }
        }
    }
}
