package com.galtaza.game

/**
 * type is a fixed tag per subclass, "gravity" or "laser" here.
 */
abstract class Hazard(val type: String) {
    var timer = 0f
    var alive = true
}
