/*
 * Extension properties wrap Float, Int and Double values in Px, and the operators do arithmetic
 * between a Px and another Px, a Float or an Int, each returning a new Px built from the Float
 * result.
 */
package systems.lorritec.karta.data

import androidx.compose.runtime.Stable

val Float.px: Px get() = Px(this)

val Int.px: Px get() = Px(this.toFloat())

/**
 * The Double is narrowed to Float, so digits beyond Float precision are dropped.
 */
val Double.px: Px get() = Px(this.toFloat())

/// Boilerplate operators below...

@Stable
operator fun Px.plus(other: Px) = Px(value + other.value)

@Stable
operator fun Px.minus(other: Px) = Px(value - other.value)

@Stable
operator fun Px.times(other: Px) = Px(value * other.value)

/**
 * Float division by zero gives Infinity or NaN rather than throwing.
 */
@Stable
operator fun Px.div(other: Px) = Px(value / other.value)

@Stable
operator fun Px.plus(other: Float) = Px(value + other)

@Stable
operator fun Px.minus(other: Float) = Px(value - other)

@Stable
operator fun Px.times(other: Float) = Px(value * other)

@Stable
operator fun Px.div(other: Float) = Px(value / other)

@Stable
operator fun Px.plus(other: Int) = Px(value + other)

@Stable
operator fun Px.minus(other: Int) = Px(value - other)

@Stable
operator fun Px.times(other: Int) = Px(value * other)

@Stable
operator fun Px.div(other: Int) = Px(value / other)
