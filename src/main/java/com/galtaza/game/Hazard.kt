package com.galtaza.game

/**
 * type is a fixed tag per subclass: "gravity", "laser", "storm" or "flare".
 */
abstract class Hazard(val type: String) {
    var timer = 0f
    var alive = true
}
