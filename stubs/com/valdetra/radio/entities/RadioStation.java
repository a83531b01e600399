// Stand-in for the radio app's (com.valdetra.radio, another program) station record of a city: a row
// of content://com.valdetra.radio/local_assert (frequency in the radio's units, cover = image path
// without ".png").
package com.valdetra.radio.entities;

public class RadioStation {
    private Integer id;
    private String city;
    private Integer freq;
    private String title;
    private String cover;
    private boolean favorite;

    public RadioStation(Integer id, String city, Integer freq, String title, String cover, boolean favorite) {
        this.id = id;
        this.city = city;
        this.freq = freq;
        this.title = title;
        this.cover = cover;
        this.favorite = favorite;
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public Integer getFreq() { return freq; }
    public void setFreq(Integer freq) { this.freq = freq; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getCover() { return cover; }
    public void setCover(String cover) { this.cover = cover; }
    public boolean getFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }

    @Override
    public String toString() {
        return "RadioStation{id=" + id + ", city=" + city + ", freq=" + freq + ", title=" + title + ", cover=" + cover
                + ", favorite=" + favorite + "}";
    }
}
