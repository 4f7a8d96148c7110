/*
 * Parallel tables: index i gives tab i's icon and emoji page i's code-point array.
 */
package com.velvatia.myemoji;

public class AppContraint {
    public static int[] iconAction = {R.drawable.ic_face, R.drawable.ic_edit, R.drawable.ic_car,
            R.drawable.ic_triangle, R.drawable.ic_flower};

    public static int[] emojiResource = {R.array.a, R.array.b, R.array.c, R.array.d, R.array.e};
}
