/*
 * Provides shared composable lambdas that render nothing, for slots that require content.
 */
package com.alpha.development.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object EmptyComposableLambdas {

    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * Same, typed with a RowScope receiver for row-shaped slots.
     */
    internal val emptyRowContent: @Composable RowScope.() -> Unit = {
    }
}
