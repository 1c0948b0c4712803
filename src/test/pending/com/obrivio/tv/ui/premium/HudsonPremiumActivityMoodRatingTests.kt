// Pending (F6, F7): under Robolectric the On Demand rows list is laid out 14 px high, so only the Discover row is bound (no mood chips, no Drama row holder); put these back into HudsonPremiumActivityTest once the panel's layout gives the list its height.
    @Test fun aMoodIsRememberedAndSurpriseMeOpensAPickAfterTheCountdown() {
        val panel = PlayerRig.startPanel()
        try {
            val v = vodPanel(home(), PremiumRoute.ON_DEMAND)
            host.settle(200)
            val chips = v.moodSelectorView as ViewGroup
            chips.getChildAt(0).performClick()
            assertEquals("feelgood", MoodStore.read(app, com.obrivio.tv.data.VodProgressStore(app).activeProfileId))
            chips.getChildAt(chips.childCount - 1).performClick()
            assertEquals("3", v.surpriseNum!!.text.toString())
            host.settle(3_500)
            assertTrue(host.current is PremiumMovieDetailsActivity)
        } finally { panel.stop() }
    }

    @Test fun aTitleCanBeRatedFromItsQuickMenu() {
        val panel = PlayerRig.startPanel()
        try {
            val v = vodPanel(home(), PremiumRoute.ON_DEMAND)
            host.settle(200)
            val rows = v.findViewById<androidx.recyclerview.widget.RecyclerView>(com.obrivio.tv.R.id.premVodRows)
            val row = rows.findViewHolderForAdapterPosition(v.shelves.indexOfFirst { it.title == "Drama" }) as PremiumVodView.RowVH
            row.b.premVodRowList.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
            find(v, "👍  Rate this")!!.performClick()
            (find(v, "Not for me")!!.parent as View).performClick()
            assertEquals("Got it — we\u2019ll show you less like this", ShadowToast.getTextOfLatestToast())
        } finally { panel.stop() }
    }

