/*
 * Declares no keyed fields, so every JSON key parsed into it lands in its generic map.
 */
package com.daltalor.callapi.backend.getRallaNor.model;

import com.google.api.client.json.GenericJson;

public final class User extends GenericJson {
}
