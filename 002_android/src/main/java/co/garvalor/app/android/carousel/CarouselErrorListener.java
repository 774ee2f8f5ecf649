/*
 * Handles a failed carousel request by logging the Volley error and showing a short toast that
 * includes the error, using the context of the loader thread's Carousel.
 */
package co.garvalor.app.android.carousel;

import android.widget.Toast;

import co.garvalor.app.android.LemLog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class CarouselErrorListener implements Response.ErrorListener {
    final CarouselLoaderThread loaderThread;

    CarouselErrorListener(CarouselLoaderThread loaderThread) {
        this.loaderThread = loaderThread;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LemLog.error(error.toString());

        Toast.makeText(this.loaderThread.carousel.context, "network issue: please enable wifi/mobile data + " + error, Toast.LENGTH_SHORT).show();
    }
}
