/*
 * Picks the tariff button caption: enableStart when pro is true, otherwise enablePro, at 12 sp.
 */
package com.pelnevik.keyboard.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.pelnevik.keyboard.ui.UiStrings

@Composable
internal fun RowScope.TariffCardLabel(pro: Boolean) {
    Text(
        text = if (pro) UiStrings.enableStart else UiStrings.enablePro,
        fontSize = 12.sp
    )
}
