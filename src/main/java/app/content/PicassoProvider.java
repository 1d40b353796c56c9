/*
 * Lazily builds one shared Picasso from the application context, so the cached instance does not
 * hold the caller's Activity; contexts passed on later calls are ignored.
 */
package app.content;

import android.content.Context;

import androidx.annotation.NonNull;

import com.squareup.picasso.Picasso;

public class PicassoProvider {

    private static Picasso picasso;


    public static Picasso getPicasso(@NonNull Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext())
                    .build();
        }
        return picasso;
    }
}
