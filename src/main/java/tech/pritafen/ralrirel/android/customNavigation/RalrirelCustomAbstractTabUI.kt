/*
 * Base class for custom tab UIs: a Fragment implementing RalrirelCustomTabUI.
 */
package tech.pritafen.ralrirel.android.customNavigation

import androidx.fragment.app.Fragment

abstract class RalrirelCustomAbstractTabUI: Fragment(), RalrirelCustomTabUI {
}
