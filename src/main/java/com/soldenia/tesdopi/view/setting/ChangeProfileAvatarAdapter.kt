/*
 * Shows a grid or list of avatars from userList and marks one of them as selected. Each row loads
 * its picture by looking up a drawable whose resource name equals the avatar name. The selection
 * starts at the index of a UserTest built from avatarName, so it depends on how UserTest defines
 * equality. Tapping a row stores its position in indexRow, passes the avatar name to the listener
 * and rebinds every row. After that rebind, the selected row is drawn larger and the others
 * smaller.
 */
package com.soldenia.tesdopi.view.setting

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.soldenia.tesdopi.R
import com.soldenia.tesdopi.model.UserTest
import kotlinx.android.synthetic.main.item_avatar_change_profile.view.*

class ChangeProfileAvatarAdapter(private val userList: ArrayList<UserTest>, val context: Context, val listener: ChangeProfileListener, avatarName:String): RecyclerView.Adapter<ChangeProfileAvatarAdapter.ViewHolder>(){

    // position of the currently selected avatar, -1 when none matches
    var indexRow = userList.indexOf(UserTest(avatarName))

    // The view is not attached to parent here because RecyclerView attaches it itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.item_avatar_change_profile, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = userList[position]
        holder.bindItems(user, position)
    }

    override fun getItemCount(): Int {
        return userList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(user: UserTest, position: Int) {
            // getIdentifier returns 0 when no drawable has that name.
            itemView.imgAvatar.setImageResource(context.resources.getIdentifier(user.avatarName, "drawable", context.packageName))
            itemView.layoutItemAvatar.setOnClickListener{
                // The position is captured when the row is bound, and the click listener is
                // replaced on every bind.
                indexRow = position
                listener.onClickAvatar(user.avatarName)
                // A full rebind is needed so that the previously selected row also shrinks back.
                notifyDataSetChanged()
            }

            // As an example, 113dp on a screen with density 2.0 gives 226 px, and 80dp gives 160
            // px.
            if (indexRow==position){
                itemView.imgAvatar.layoutParams.height =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 113f, context.resources.displayMetrics)
                        .toInt()
                itemView.imgAvatar.layoutParams.width = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    113f,
                    context.resources.displayMetrics
                ).toInt()
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.topMargin = 0
                itemView.layoutItemAvatar.layoutParams = params
            }else{
                itemView.imgAvatar.layoutParams.height =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, context.resources.displayMetrics)
                        .toInt()
                itemView.imgAvatar.layoutParams.width = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    80f,
                    context.resources.displayMetrics
                ).toInt()
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // This margin is in pixels, not dp, so the extra offset on unselected rows varies
                // with screen density.
                params.topMargin = 20
                itemView.layoutItemAvatar.layoutParams = params
            }
        }
    }

    // Whatever is passed as listener receives the chosen avatar name.
    interface ChangeProfileListener{
        fun onClickAvatar(avatarName: String)
    }

}
