/*
 * Shows the user's notification groups in a RecyclerView. On create it gets NotificationViewModel
 * and observes the user. For each user it sets a filter built from the user's role, ordered by
 * "created" newest first, and then observes getAllNotification. Every list emitted rebuilds the
 * adapter. The toolbar back button calls onBackPressed.
 */
package com.soldenia.tesdopi.view.notification

import android.os.Bundle
import android.util.Log

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.component.activity.BaseActivity
import com.soldenia.tesdopi.model.NotificationGroup
import com.soldenia.tesdopi.model.QueryFilter
import com.soldenia.tesdopi.model.User
import com.google.firebase.firestore.Query
import kotlinx.android.synthetic.main.activity_notification.*

class NotificationActivity : BaseActivity() {
    val TAG = "NOTIFICATION_ACT"

    private lateinit var viewModel: NotificationViewModel
    // Holds the last observed notification source so its observers can be detached before the next
    // one is observed; otherwise each user emission would add another observer.
    private var notificationData: LiveData<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        init()
        setUpButton()
    }

    fun init() {
        viewModel = ViewModelProvider(this).get(NotificationViewModel::class.java)
        // Every user emission sets a new filter and replaces the observer on
        // getAllNotification.
        viewModel.getUser().observe(this, object : Observer<User> {
            override fun onChanged(user: User) {
                // The filter is set before getAllNotification is called for the same user.
                viewModel.setFilter(getNotificationFilter(user.role))
                notificationData?.removeObservers(this@NotificationActivity)
                val data = viewModel.getAllNotification()
                notificationData = data
                data.observe(this@NotificationActivity, object : Observer<List<NotificationGroup>> {
                    override fun onChanged(list: List<NotificationGroup>) {
                        // A new layout manager and adapter are set on every emission, so the whole
                        // list is rebound.
                        recycler_view.layoutManager = LinearLayoutManager(this@NotificationActivity)
                        recycler_view.adapter = NotificationGroupAdapter(this@NotificationActivity, list)
                    }
                })
            }
        })
    }

    private fun setUpButton() {
        toolbar.findViewById<AppCompatButton>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }
    }

    // The filter depends only on the role and always sorts by "created" in descending order.
    fun getNotificationFilter(role: Int): QueryFilter {
        Log.d(TAG, "getNotificationFilter")
        val filter = QueryFilter()
        filter.checkUserRole(role)
        filter.orderBy("created", Query.Direction.DESCENDING)
        return filter
    }
}
