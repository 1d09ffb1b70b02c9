package com.tormelio.video.entitys;

import java.io.Serializable;

/**
 * The patient part of UserInfo; nothing in the app reads its members.
 */
public class OtherUser implements Serializable {
}
