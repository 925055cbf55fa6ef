/*
 * Supplies the Cast framework with its options: sessions use the receiver application ID in
 * CAF_APP_ID, and no extra session providers are added.
 */
package org.norteno.client.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder().setReceiverApplicationId(CAF_APP_ID).build()

    /**
     * Null adds no session providers beyond the framework's own.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null

    companion object {
        const val CAF_APP_ID = "CC1AD845" // Google's Default Media Receiver
    }
}
