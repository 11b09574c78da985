/*
 * Hosts the Compose UI: a MainVm, built by a custom factory from AppDb, Prefs and this activity,
 * is handed to App inside two nested gates.
 */
package com.ixvotec.autocontact

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ixvotec.autocontact.db.AppDb
import com.ixvotec.autocontact.license.LicenseGate
import com.ixvotec.autocontact.prefs.Prefs
import com.ixvotec.autocontact.setup.SetupGate

class MainActivity : ComponentActivity() {
    /**
     * The factory runs only when the activity's ViewModelStore holds no MainVm yet, so recreations
     * reuse the existing instance.
     */
    private val vm: MainVm by viewModels {
        object: ViewModelProvider.Factory {
            /**
             * The factory ignores modelClass and always builds MainVm, so the cast is unchecked.
             */
            @Suppress("UNCHECKED_CAST")
            override fun <T: ViewModel> create(modelClass: Class<T>): T {
                val db = AppDb.get(this@MainActivity)
                val prefs = Prefs(this@MainActivity)
                return MainVm(this@MainActivity, db, prefs) as T
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            LicenseGate {
                SetupGate {
                    App(vm)
                }
            }
        }
    }
}
