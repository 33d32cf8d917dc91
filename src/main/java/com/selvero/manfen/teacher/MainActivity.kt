/*
 * Starts the app's Compose UI: after the base creation step it enables edge-to-edge drawing, then
 * shows the themedTeacherApp content.
 */
package com.selvero.manfen.teacher

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent(content = themedTeacherApp)
    }
}
