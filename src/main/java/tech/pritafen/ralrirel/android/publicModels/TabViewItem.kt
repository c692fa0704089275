package tech.pritafen.ralrirel.android.publicModels

/** One tab: a mini-app (runInput), a host fragment or a host action. */
data class TabViewItem(
    val runInput: RunInput? = null,
    val fragment: RalrirelTabViewItemCustomFragment? = null,
    val customAction: TabViewItemCustomAction? = null
)
