package inhale.rip.snowtime.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * The base URL lives on WeatherApi so that the interface and this client share one value; the
     * system property weather.api.url, when set, points the client at another server.
     */
    private val BASE_URL = System.getProperty("weather.api.url") ?: WeatherApi.BASE_URL

    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val weatherApi: WeatherApi = retrofit.create(WeatherApi::class.java)
}
