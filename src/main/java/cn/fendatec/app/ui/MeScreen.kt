/*
 * Shows the stored display name, lets the user edit a draft of it and save it, and links to the
 * Emergency Link screen. Two pieces of state are kept: storedName mirrors the identity store and
 * nameInput is the editable draft. Save writes the draft, reads the store back, pushes the result
 * to the view model's username value and resets the draft to it.
 */
package cn.fendatec.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.fendatec.app.data.FendatecIdentityStore
import cn.fendatec.app.ui.emergency.EmergencyViewModel

/**
 * The user's own screen: the display name that the Emergency Link sends to peers.
 */
@Composable
fun MeScreen(
    onNavigate: (String) -> Unit,
    emergencyViewModel: EmergencyViewModel,
) {
    // remember reads the store only once while this screen stays composed, so a change made
    // elsewhere is not seen until Save reads it back.
    var storedName by remember { mutableStateOf(FendatecIdentityStore.getUsername()) }
    var nameInput by remember { mutableStateOf(storedName) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Me", style = MaterialTheme.typography.headlineSmall)
        Text("Display name: $storedName")
        OutlinedTextField(
            value = nameInput,
            onValueChange = { nameInput = it },
            label = { Text("Display name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = {
            // A blank name leaves the stored one, which the field then shows again.
            FendatecIdentityStore.setUsername(nameInput)
            storedName = FendatecIdentityStore.getUsername()
            emergencyViewModel._appUsername.value = storedName
            nameInput = storedName
        }) {
            Text("Save")
        }
        Button(onClick = { onNavigate("native://emergency") }) {
            Text("Open Emergency Link")
        }
    }
}
