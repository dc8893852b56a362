/*
 * Shows the profile screen inflated from fragment_wode and attaches click handlers once the view
 * hierarchy exists. The VIP button and four menu rows (customer service, feedback, about us,
 * privacy policy) each show a short toast. The settings row opens SettingsActivity. Listeners are
 * set in onViewCreated because findViewById needs the inflated view passed in there.
 */
package com.OBRENEX.YSD.PDB.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.OBRENEX.YSD.PDB.R
import com.OBRENEX.YSD.PDB.SettingsActivity

class ProfileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners(view)
    }

    /**
     * Each lookup uses a safe call, so a layout that lacks one of these ids leaves that item
     * without a listener instead of throwing.
     */
    private fun setupListeners(view: View) {
        // 开通VIP
        view.findViewById<TextView>(R.id.btnOpenVip)?.setOnClickListener {
            Toast.makeText(requireContext(), "VIP功能开发中", Toast.LENGTH_SHORT).show()
        }

        // 菜单列表
        view.findViewById<RelativeLayout>(R.id.menuCustomerService)?.setOnClickListener {
            Toast.makeText(requireContext(), "专属客服功能开发中", Toast.LENGTH_SHORT).show()
        }

        view.findViewById<RelativeLayout>(R.id.menuFeedback)?.setOnClickListener {
            Toast.makeText(requireContext(), "问题反馈功能开发中", Toast.LENGTH_SHORT).show()
        }

        view.findViewById<RelativeLayout>(R.id.menuAboutUs)?.setOnClickListener {
            Toast.makeText(requireContext(), "关于我们功能开发中", Toast.LENGTH_SHORT).show()
        }

        view.findViewById<RelativeLayout>(R.id.menuPrivacyPolicy)?.setOnClickListener {
            Toast.makeText(requireContext(), "隐私政策功能开发中", Toast.LENGTH_SHORT).show()
        }

        // The settings row is the only item here that navigates: it starts SettingsActivity using
        // the fragment's context.
        view.findViewById<RelativeLayout>(R.id.menuSettings)?.setOnClickListener {
            startActivity(Intent(requireContext(), SettingsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
