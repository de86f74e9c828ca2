/*
 * Empty abstract base class that Compose marks as stability-inferred with no parameters.
 */
package com.lorvoro.app.compose

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
abstract class StabilityMarker
