/*
 * Empty package-private base class, extended by SystemSettings, adding no members.
 */
package com.bn.cloud.sys;

class SysInfoLogger {
}
