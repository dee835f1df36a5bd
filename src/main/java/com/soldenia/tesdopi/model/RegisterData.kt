/*
 * Groups a User with its UserDevices, both starting as fresh default instances.
 */
package com.soldenia.tesdopi.model

class RegisterData {
    var user: User = User()
    var userDevices: UserDevices = UserDevices()
}
