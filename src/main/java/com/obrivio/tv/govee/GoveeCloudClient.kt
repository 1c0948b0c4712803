/*
 * Declares a class with no body, members or constructor parameters.
 */
package com.obrivio.tv.govee

class GoveeCloudClient
