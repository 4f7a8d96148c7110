/*
 * Callbacks for opening a confession's editor or asking to remove it.
 */
package com.velvatia.chat.duy_update;

import com.velvatia.chat.models.Confession;

public interface OnEditOrAskRemoveConfession {
    void onOpenEditConfession(Confession confession);

    void onAskRemoveConfession(Confession cfs);
}
