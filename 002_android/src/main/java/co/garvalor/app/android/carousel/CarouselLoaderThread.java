/*
 * Builds a Volley request for the carousel JSON and queues it on the AppController request queue,
 * then the thread ends. The queued response and error listeners receive this thread, and through
 * it the Carousel and the SliderLayout to fill.
 */
package co.garvalor.app.android.carousel;

import co.garvalor.app.android.AppController;
import co.garvalor.app.android.LemLog;

import com.android.volley.toolbox.JsonObjectRequest;

class CarouselLoaderThread extends Thread {
    final Carousel carousel;
    final SliderLayout sliderLayout;

    CarouselLoaderThread(Carousel carousel, SliderLayout sliderLayout) {
        this.carousel = carousel;
        this.sliderLayout = sliderLayout;
    }

    @Override
    public void run() {
        LemLog.debug("In createCarousel");

        String url = "https://cdn12.sdk.example/bp.json";
        // With a null request body, this JsonObjectRequest constructor issues a GET.
        JsonObjectRequest carouselRequest = new JsonObjectRequest(url, null, new CarouselResponseListener(this), new CarouselErrorListener(this));

        // Add the request to the RequestQueue.
        AppController.getInstance(this.carousel.context).addToRequestQueue(carouselRequest);
    }
}
