package com.dratatec.topics.update;

/**
 * The daily topic of the server's everydayTopic/topic.txt.
 */
public class TopicInfo {
    private String description;
    private String url;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
