package dev.norveren.ambientwidgets.faces

/**
 * Colours a face draws with: the fill, the main text, one accent and a faint tone for secondary
 * marks.
 */
data class FacePalette(
    val id: String,
    val background: Int,
    val text: Int,
    val accent: Int,
    val faint: Int,
) {
    companion object {
        val phosphor = FacePalette("phosphor", 0xFF000000.toInt(), 0xFF9CFFC4.toInt(), 0xFF33FF88.toInt(), 0xFF2F7A4C.toInt())
        val bio = FacePalette("bio", 0xFF040912.toInt(), 0xFFEAF2FB.toInt(), 0xFF5CD9FF.toInt(), 0xFF4A6A88.toInt())
        val braunWhite = FacePalette("braun-white", 0xFFF7F7F2.toInt(), 0xFF1A1A1A.toInt(), 0xFFE8A200.toInt(), 0xFF9E9E96.toInt())

        /** Every theme id the widgets offer or store: the selectable ones, the legacy ones and braun-white. */
        private val all = listOf(
            bio,
            FacePalette("mono", 0xFF000000.toInt(), 0xFFFFFFFF.toInt(), 0xFFBDBDBD.toInt(), 0xFF5E5E5E.toInt()),
            FacePalette("sodium", 0xFF140A00.toInt(), 0xFFFFC070.toInt(), 0xFFFF8C1A.toInt(), 0xFF7A4A12.toInt()),
            FacePalette("paper", 0xFFF4EFE4.toInt(), 0xFF1E1E1E.toInt(), 0xFFB23A2B.toInt(), 0xFF8F8A80.toInt()),
            FacePalette("sky", 0xFF0B2A4A.toInt(), 0xFFE6F4FF.toInt(), 0xFF7FC8FF.toInt(), 0xFF4C7599.toInt()),
            phosphor,
            FacePalette("rams", 0xFFE8E4DA.toInt(), 0xFF222222.toInt(), 0xFFF26B1D.toInt(), 0xFF8C877D.toInt()),
            braunWhite,
        )

        /** Unknown ids give null, so callers choose their own fallback. */
        fun byId(id: String): FacePalette? = all.firstOrNull { it.id == id }

        /** The braun face is drawn on white; every other face defaults to phosphor. */
        fun defaultFor(faceId: String): FacePalette = if (faceId == "braun") braunWhite else phosphor
    }
}
