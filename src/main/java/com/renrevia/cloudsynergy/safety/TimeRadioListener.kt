/*
 * Converts the chosen lock timeout to milliseconds and saves it to the user_info table and the
 * userInfo map, skipping both when unchanged.
 */
package com.renrevia.cloudsynergy.safety

import android.widget.RadioGroup
import com.renrevia.cloudsynergy.R
import com.renrevia.cloudsynergy.work_box.dataBase
import com.renrevia.cloudsynergy.work_box.userInfo

object TimeRadioListener : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        val time = when (checkedId) {
            // 10 * 1000 * 60 = 600000 ms.
            R.id.rb_ten -> 10 * 1000 * 60
            R.id.rb_three -> 3 * 1000 * 60
            else -> 0
        }
        if (time == userInfo["time"]) return
        dataBase.setData("update user_info set time=? where user_id=?", time, userInfo["user_id"])
        userInfo["time"] = time
    }
}
