/*
 * Holds one server notice's title, content and image address, filled from JSON by
 * ActivityNotificationsList and read only through its getters.
 */
package ir.cyrenex.khatm.database.moudle;

/**
 * One notice from the khatm server.
 */
public class NotificationServer {

    private String title;
    private String content;
    /**
     * Can be an empty string: the list screen fills it with optString, which does not throw when
     * image_url is absent.
     */
    private String imageUrl;

    public NotificationServer(String title, String content, String imageUrl) {
        this.title = title;
        this.content = content;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
