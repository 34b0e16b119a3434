/*
 * A fade-only transition for Long-keyed AnimatedContent: the new value fades in over 180 ms while
 * the old one fades out in 100 ms, with no sliding movement.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith

private object CartLongTransition :
    (AnimatedContentTransitionScope<Long>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Long>): ContentTransform =
        fadeIn(tween(180)) togetherWith fadeOut(tween(100))
}
