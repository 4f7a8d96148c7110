/*
 * Holds shared constants: database node and field names such as CONVERSATION, other string keys,
 * two request codes, the message type codes, an image size and two store link prefixes. The
 * adapters read the type codes to choose row layouts and preview labels.
 */
package com.velvatia.chat;

public class AppConfig {

    public static final String CONFESSION = "confession";
    
    public static final String GUILDE_CHAT = "guilde_chat";
    
    public static final String GUILDE_VIDEO_CALL = "guilde_video";
    
    public static final String CONVERSATION = "conversation";
    
    public static final String GUILDE_CONFESS = "guilde_confess";
    
    public static final String USERS = "users";
    
    public static final String COMMENTS = "comments";

    public static final String ONLINE = "online";
    
    public static final String OFFLINE = "offline";

    public static final String TIME_STAMP = "timeStamp";

    public static final String CONFIG_FLAG = "flag";
    public static final String IMG_CFS = "useImageConfession";
    public static final String IMG_CMT = "useImageComment";
    public static final String IMG_MSS = "useImageMessage";
    
    public static final String START_TOPIC_NOTIFICATION = "topic_notify";

    public static final String USE_ID = "my_id";

    public static final String CONFESSION_ID = "confessionId";
    public static final String FRIEND_ID = "friend_id";
    public static final String USER_DATA = "user";
    public static final String USER_LIKE = "userLike";
    public static final String MESSAGE = "messages";

    /**
     * Request code
     */
    public static final int REQUEST_CODE_INPUT_CONFESS_ACTIVITY = 101;
    public static final int REQUEST_CODE_USER_ALLCONFESS_ACTIVITY = 105;

    /**
     * Message type codes read through getMssType. ChatAdapter also uses them as view types and
     * adds 2 to a non-image type whose message has an image, so a text message with an image is
     * drawn like TYPE_IMAGE.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_STICKER = 1;
    public static final int TYPE_IMAGE = 2;
    /**
     * Size in pixels that ChatAdapter passes to Glide's override for both the width and the height
     * of chat images.
     */
    public static final int AVATAR_WIDTH_HEIGHT = 200;
    /**
     * Both prefixes end in id= so that an id can be appended to complete them.
     */
    public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=";
    public static final String MARKET_DETAILS_ID = "market://details?id=";
}
