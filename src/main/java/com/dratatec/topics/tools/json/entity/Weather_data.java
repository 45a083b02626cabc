package com.dratatec.topics.tools.json.entity;

import android.graphics.Bitmap;

/**
 * One day of the weather list: date, weather, temperature and the day and night pictures.
 */
public class Weather_data {
    private String date;
    private String weather;
    private String temperature;
    private Bitmap dayPicture;
    private Bitmap nightPicture;

    public Weather_data(String date, String weather, String temperature, Bitmap dayPicture, Bitmap nightPicture) {
        this.date = date;
        this.weather = weather;
        this.temperature = temperature;
        this.dayPicture = dayPicture;
        this.nightPicture = nightPicture;
    }

    public String getDate() {
        return date;
    }

    public String getWeather() {
        return weather;
    }

    public String getTemperature() {
        return temperature;
    }

    public Bitmap getDayPicture() {
        return dayPicture;
    }

    public Bitmap getNightPicture() {
        return nightPicture;
    }
}
