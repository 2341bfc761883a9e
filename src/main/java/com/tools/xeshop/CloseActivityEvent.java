/*
 * Empty marker event; posting it through EventBus makes XEShopActivity finish itself.
 */
package com.tools.xeshop;

public class CloseActivityEvent {
}
