/*
 * Builds a BillModel over the Application in onCreate and exposes it as model.
 */
package cn.velvofen.billinbox

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
    lateinit var model: BillModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = BillModel(application)
    }
}
