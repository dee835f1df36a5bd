package com.soldenia.tesdopi.helper

import android.content.Context
import android.net.ConnectivityManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

object InternetConnectionHelper {
    /**
     * Emits once whether the device has a connected network. The answer arrives on the main
     * thread, because every subscriber updates views.
     */
    fun hasInternetConnection(): Observable<Boolean> =
        Observable.fromCallable {
            val manager = LocaleHelper.getInstance().application
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.activeNetworkInfo?.isConnected == true
        }.observeOn(AndroidSchedulers.mainThread())
}
