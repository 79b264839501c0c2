package com.belvetec.ang.handler

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

/**
 * Each label is one lambda held in a top-level val, so every caller passes the same instance.
 * Theme values and string resources are read when it is invoked inside a composition, not when the
 * val is created.
 */
private val updateNowButtonLambda: @Composable () -> Unit = {
                                                Text(
                                                    text = stringResource(R.string.bunker_update_dialog_btn_now),
                                                    modifier = Modifier.padding(vertical = 12.dp),
                                                    color = Color.Black,
                                                    fontWeight = FontWeight.Bold,
                                                    textAlign = TextAlign.Center,
                                                    style = MaterialTheme.typography.labelLarge
                                                )
                                            }

/**
 * Color comes from the current color scheme, so it follows whichever MaterialTheme encloses the
 * caller.
 */
private val cancelButtonLambda: @Composable () -> Unit = {
                                            Text(
                                                text = stringResource(R.string.action_cancel),
                                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.labelMedium
                                            )
                                        }

/**
 * The label is a literal rather than a string resource, so it reads the same in every locale.
 */
private val repeatLabelLambda: @Composable () -> Unit = {
                            Text(
                                text = "Повторить",
                                modifier = Modifier.padding(vertical = 10.dp),
                                color = Color.Black,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }

private val openInBrowserLabelLambda: @Composable () -> Unit = {
                                Text(
                                    text = "В браузере",
                                    modifier = Modifier.padding(vertical = 10.dp),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
