package app.mapcache.ui

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import java.lang.ref.WeakReference

abstract class WizardPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    /**
     * Weak references let the adapter look pages up without keeping destroyed fragments alive.
     */
    private val pages = mutableMapOf<Int, WeakReference<BaseSettingsFragment>>()

    /**
     * Returns the fragment for the given position.
     */
    fun getPage(position: Int): BaseSettingsFragment? {
        return pages[position]?.get()
    }

    /**
     * Registers the fragment for the given position.
     *
     * @param key Key by which to register the fragment.
     * @param wizardPage The page itself.
     */
    protected fun registerPage(key: Int, wizardPage: BaseSettingsFragment) {
        pages[key] = WeakReference(wizardPage)
    }

}
