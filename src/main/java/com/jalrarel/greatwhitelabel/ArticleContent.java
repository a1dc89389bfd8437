/*
 * Serializable holder of string, number and string-list fields with no behaviour of its own. Every
 * field starts as an empty string, zero or an empty list, so no field is null on a fresh instance.
 */
package com.jalrarel.greatwhitelabel;

import java.io.Serializable;
import java.util.ArrayList;

class ArticleContent implements Serializable {

    String name = "";
    String logTag = "";
    String apiKey = "";
    long timestamp = 0;
    String url = "";
    String cachePath = "";
    String summary = "";
    int count = 0;
    int offset = 0;
    int total = 0;

    String link = "";
    String imageUrl = "";
    String author = "";
    String category = "";
    String date = "";

    /**
     * Each list starts with capacity zero and grows on its first add.
     */
    ArrayList<String> newsItems = new ArrayList<>(0);
    ArrayList<String> mediaItems = new ArrayList<>(0);
    ArrayList<String> articleIds = new ArrayList<>(0);

    ArrayList<String> searchIds = new ArrayList<>(0);

    ArrayList<String> tags = new ArrayList<>(0);
    ArrayList<String> images = new ArrayList<>(0);
    ArrayList<String> links = new ArrayList<>(0);
    ArrayList<String> videos = new ArrayList<>(0);
    ArrayList<String> comments = new ArrayList<>(0);

    ArrayList<String> sections = new ArrayList<>(0);

    ArrayList<String> authors = new ArrayList<>(0);

    ArrayList<String> categories = new ArrayList<>(0);
}
