/*
 * Fills the transfer button's row: while the shared loading flag is true, a small white spinner
 * and a 10 dp gap come before the fixed white label.
 */
package com.example.haliyakbank

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.CardTransferButtonContent(loading: MutableState<Boolean>) {
    // Reading loading.value here makes the row recompose when cardTransferSubmit clears the flag
    // in its finally block.
    if (loading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(10.dp))
    }
    Text("Перевести", color = Color.White, fontWeight = FontWeight.SemiBold)
}
