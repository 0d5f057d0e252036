/*
 * Plain holder for a channel's name and URL; url2 starts null.
 */
package com.galvozo.tv.model;

public class LiveChannel {
    public String name;
    public String url;
    public String url2;

    public LiveChannel(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
