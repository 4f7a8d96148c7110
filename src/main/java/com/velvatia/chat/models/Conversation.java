/*
 * Groups two int user ids and an int message id as private fields.
 */
package com.velvatia.chat.models;

public class Conversation {
    private int userIdOne;
    private int userIdTwo;
    private int mss_id;
}
