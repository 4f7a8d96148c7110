package com.quickblox.core.helper;

import java.util.ArrayList;

/**
 * Stand-in for the QuickBlox SDK's list type of user tags and push recipients: a plain ArrayList.
 */
public class StringifyArrayList<T> extends ArrayList<T> {
}
