package systems.lorritec.karta.data

/**
 * Pairs a width and height in Px; div divides both by an integer, and the half sizes are computed
 * on first access and then cached.
 */
data class PxSize(val width: Px, val height: Px) {
    fun div(k: Int) = PxSize(
        width = width / k,
        height = height / k
    )

    val halfWidth: Px by lazy { width / 2F }
    val halfHeight: Px by lazy { height / 2F }

    override fun equals(other: Any?): Boolean =
        other is PxSize && other.width == width && other.height == height

    override fun hashCode(): Int = width.hashCode() xor height.hashCode()
}
