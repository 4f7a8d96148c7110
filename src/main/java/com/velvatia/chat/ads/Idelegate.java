/*
 * Single-method callback; UsersLikeAdapter passes one to
 * MyAdmobController.showAdsFullBeforeDoAction and places its navigation inside callBack.
 */
package com.velvatia.chat.ads;

public interface Idelegate {
    void callBack(Object o, int actionCode);
}
