/*
 * Dialog that shows a single image, loaded by Glide from a path or URL string, with a loader
 * drawable until it arrives.
 */
package com.velvatia.chat.views.dialogs;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velvatia.chat.R;

public class ImageDialog extends AppCompatDialog {

    /**
     * Sets no content; only the two-argument constructor inflates the layout and starts the image
     * load.
     */
    protected ImageDialog(Context context) {
        super(context);
    }

    public ImageDialog(final Context context, String imgPath) {
        this(context);
        setContentView(R.layout.layout_image_dialog);

        ImageView imageView = (ImageView) findViewById(R.id.img);
        Glide.with(context)
                .load(imgPath)
                .placeholder(R.drawable.loader)
                .into(imageView);
    }
}
