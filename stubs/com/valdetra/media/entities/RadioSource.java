// Stand-in for the media app's (com.valdetra.media, another program) online station record: a row of
// list 8 of its provider. The station title doubles as the display name.
package com.valdetra.media.entities;

public class RadioSource extends MediaSource {
    private String title;
    private String country;
    private String local;
    private String type;

    public RadioSource(Integer id, String path, String title, String country, String local, String type, boolean favorite) {
        super(id, path, title, null, 0, favorite);
        this.title = title;
        this.country = country;
        this.local = local;
        this.type = type;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; setDisplayName(title); }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    /** Region or city of the station. */
    public String getLocal() { return local; }
    public void setLocal(String local) { this.local = local; }
    /** Genre. */
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    @Override
    public String toString() {
        return "RadioSource{id=" + getId() + ", path=" + getPath() + ", title=" + title + ", country=" + country
                + ", local=" + local + ", type=" + type + ", favorite=" + getFavorite() + "}";
    }
}
