/*
 * Holds one aircraft registration record, with every field stored as a String. Identity rests only
 * on url: equals and hashCode ignore all other fields. Two beans with the same url but different
 * details are therefore equal, and only one of them is kept in a HashSet or as a HashMap key. Both
 * argument-taking constructors reject a null url, but the no-argument constructor and setUrl allow
 * it. Because hashCode follows url, changing url on a bean already stored in a hash collection
 * breaks later lookups of that bean.
 */
package com.alrenia.bean;

import java.util.Objects;

public class UomBean {
    private String url;
    private String registration_marks;
    private String model;
    private String manufacturer;
    private String serial_no;
    private String aircraft_name;
    private String empty_weight;
    private String mtow;
    private String type;
    private String issued_to;
    private String mobile_phone;
    /* Normal（正常状态）、Domestic Transfer（国内转移）、De-registed（取消登记）、Expired（过期）、Revoked（撤销） */
    private String status;
    private String date_of_registration;

    public UomBean() {
    }

    /**
     * Fills five fields and leaves the others null.
     */
    public UomBean(String url, String status, String registration_marks, String manufacturer, String serial_no) {
        // Only url is checked. The other arguments may be null.
        if(url == null)
            throw new IllegalArgumentException("url cannot be null");
        this.url = url;
        this.status = status;
        this.registration_marks = registration_marks;
        this.manufacturer = manufacturer;
        this.serial_no = serial_no;
    }

    /**
     * All thirteen parameters are Strings, so passing two of them in the wrong order still
     * compiles. The order here differs from the five-argument constructor, where status comes
     * second.
     */
    public UomBean(String url, String registration_marks, String model, String manufacturer, String serial_no,
                   String aircraft_name, String empty_weight, String mtow, String type, String issued_to,
                   String mobile_phone, String status, String date_of_registration) {
        if(url == null)
            throw new IllegalArgumentException("url cannot be null");
        this.url = url;
        this.registration_marks = registration_marks;
        this.model = model;
        this.manufacturer = manufacturer;
        this.serial_no = serial_no;
        this.aircraft_name = aircraft_name;
        this.empty_weight = empty_weight;
        this.mtow = mtow;
        this.type = type;
        this.issued_to = issued_to;
        this.mobile_phone = mobile_phone;
        this.status = status;
        this.date_of_registration = date_of_registration;
    }

    @Override
    public String toString() {
        // Wraps text fields in single quotes, except url, empty_weight and mtow, which are printed
        // bare. Null fields print as null.
        return "UomBean(" +
                "url=" + url +
                ", registration_marks='" + registration_marks + '\'' +
                ", model='" + model + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", serial_no='" + serial_no + '\'' +
                ", aircraft_name='" + aircraft_name + '\'' +
                ", empty_weight=" + empty_weight +
                ", mtow=" + mtow +
                ", type='" + type + '\'' +
                ", issued_to='" + issued_to + '\'' +
                ", mobile_phone='" + mobile_phone + '\'' +
                ", status='" + status + '\'' +
                ", date_of_registration='" + date_of_registration + '\'' +
                ')';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a plain UomBean, even with the
        // same url.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UomBean bean = (UomBean) o;
        // Objects.equals treats two null urls as equal, which can happen after using the
        // no-argument constructor.
        return Objects.equals(url, bean.url);
    }

    @Override
    public int hashCode() {
        // Objects.hash with one argument gives 31 plus the url's hash. A null url therefore hashes
        // to 31, which keeps hashCode consistent with equals.
        return Objects.hash(url);
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Not checked for null, unlike the constructors.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getRegistration_marks() {
        return registration_marks;
    }

    public void setRegistration_marks(String registration_marks) {
        this.registration_marks = registration_marks;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getSerial_no() {
        return serial_no;
    }

    public void setSerial_no(String serial_no) {
        this.serial_no = serial_no;
    }

    public String getAircraft_name() {
        return aircraft_name;
    }

    public void setAircraft_name(String aircraft_name) {
        this.aircraft_name = aircraft_name;
    }

    public String getEmpty_weight() {
        return empty_weight;
    }

    public void setEmpty_weight(String empty_weight) {
        this.empty_weight = empty_weight;
    }

    public String getMtow() {
        return mtow;
    }

    public void setMtow(String mtow) {
        this.mtow = mtow;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIssued_to() {
        return issued_to;
    }

    public void setIssued_to(String issued_to) {
        this.issued_to = issued_to;
    }

    public String getMobile_phone() {
        return mobile_phone;
    }

    public void setMobile_phone(String mobile_phone) {
        this.mobile_phone = mobile_phone;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate_of_registration() {
        return date_of_registration;
    }

    public void setDate_of_registration(String date_of_registration) {
        this.date_of_registration = date_of_registration;
    }
}
