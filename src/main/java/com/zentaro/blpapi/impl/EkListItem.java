package com.zentaro.blpapi.impl;

/**
 * Entry of an unsubscribe request list. It has the layout of ElementItem: one long attribute,
 * id 0, "topicId".
 */
public class EkListItem extends ElementItem {
}
