/*
 * A plain mutable holder for the parts of an address plus its point, filled one field at a time
 * through setters. Each address part is null until set.
 */
package com.dalderel.letsapp.data;

/**
 * An address found by reverse geocoding a point
 */
public class Location {

    private String addressLine1;
    private String city;
    private String cityShort;
    private String state;
    private String stateShort;
    private String zipCode;
    private String country;
    private String countryShort;
    private String establishment;
    private String neighborhood;
    private String sublocality;
    /**
     * The primitive coordinates read 0.0 until set, unlike the address strings, which read null.
     */
    private double latitude;
    private double longitude;

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * cityShort, stateShort and countryShort sit beside their full forms and are set separately.
     * Setting one doesn't fill the other.
     */
    public String getCityShort() {
        return cityShort;
    }

    public void setCityShort(String cityShort) {
        this.cityShort = cityShort;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStateShort() {
        return stateShort;
    }

    public void setStateShort(String stateShort) {
        this.stateShort = stateShort;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    public void setEstablishment(String establishment) {
        this.establishment = establishment;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public void setSublocality(String sublocality) {
        this.sublocality = sublocality;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
