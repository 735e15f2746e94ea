package com.daltalor.callapi.backend.searchDocUsers.model;

import com.google.api.client.json.GenericJson;

public final class UserEntity extends GenericJson {
}
