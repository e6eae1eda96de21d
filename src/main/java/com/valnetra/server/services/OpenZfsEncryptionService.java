package com.valnetra.server.services;

import com.google.inject.Singleton;

/** Encryption of OpenZFS datasets; injected into LvmService, no member is used yet. */
@Singleton
public class OpenZfsEncryptionService {
}
