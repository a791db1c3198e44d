/*
 * Shows the messages screen drawn edge to edge under the system bars. Its only interaction is the
 * back button, which closes the activity.
 */
package com.example.androidemptyproject.ui.mine

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.util.SystemBars

/** 消息页。 */
class MessagesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_messages)

        val back = findViewById<View>(R.id.btn_back)
        // This runs after setContentView so the button exists. With edge-to-edge drawing, the
        // button takes the system bar insets itself.
        SystemBars.applySystemBarInsets(back, lockLeft = true, lockBottom = true)
        back.setOnClickListener { finish() }
    }
}
