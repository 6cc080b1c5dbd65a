package com.naver.kaleido;

import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivUid.Dtuid;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nonnull;

/**
 * Holds one public permission plus a per-user permission map. A new instance starts with
 * ALL_NONE_LOGIN_NONE and an empty map.
 */
public class KaleidoAcl {

  private PublicPermission publicPermission;
  private Map<KaleidoUser, Permission> permittedUsersPermission;

  public KaleidoAcl() {
    publicPermission = PublicPermission.ALL_NONE_LOGIN_NONE;
    permittedUsersPermission = new HashMap<>();
  }

  public KaleidoAcl(KaleidoAcl original) {
    // With a null original, both fields stay null.
    if(original != null) {
      publicPermission = original.getPublicPermission();

      permittedUsersPermission = new HashMap<>();
      Map<KaleidoUser, Permission> originalAcl = original.getPermittedUserPermissions();

      if(originalAcl != null) {
        for (KaleidoUser u : originalAcl.keySet()) {
          // Each user is copied through the KaleidoUser copy constructor. Permission values are
          // shared, not copied.
          permittedUsersPermission.put(new KaleidoUser(u), originalAcl.get(u));
        }
      }
    }
  }

  /**
   * create KaleidoAcl
   *
   * @return created KaleidoAcl
   */
  public static KaleidoAcl create(PublicPermission publicPermission) {
    KaleidoAcl ka = new KaleidoAcl();
    ka.setPublicPermission(publicPermission);
    return ka;
  }

  /**
   * transform DataProperty to KaleidoAcl
   *
   * @param dtacl DataProperty to be transformed
   * @return KaleidoAcl transformed
   */
  static KaleidoAcl toKaleidoAcl(DataProperty dtacl) {
    if (dtacl != null) {
      PublicPermission publicPermission = PublicPermission.fromCode(dtacl.getPublicAce().getCode());

      KaleidoAcl ka = new KaleidoAcl();
      ka.setPublicPermission(publicPermission);

      Map<Dtuid, PrivKaleidoAce.Ace> privPermittedUserDkAce = dtacl.getPermittedUserAcl();
      if (privPermittedUserDkAce != null) {
        for (Dtuid dtuid : privPermittedUserDkAce.keySet()) {
          FullPermission fullPermission = FullPermission.fromCode(privPermittedUserDkAce.get(dtuid).getCode());
          Permission permission = fullPermission.getPermission();
          // null permission is skipped
          if (permission != null) {
            // The user is built from the Dtuid alone, with null as the second argument.
            KaleidoUser user = new KaleidoUser(dtuid, null);
            ka.getPermittedUserPermissions().put(user, permission);
          }
        }
      }
      return ka;
    } else {
      return null;
    }
  }

  /**
   * get public permission in KaleidoAcl
   *
   * @return public permission
   */
  public PublicPermission getPublicPermission() {
    return publicPermission;
  }

  /**
   * set public permission to KaleidoAcl
   *
   * @return this
   */
  public KaleidoAcl setPublicPermission(@Nonnull PublicPermission publicPermission) {
    this.publicPermission = publicPermission;
    return this;
  }

  /**
   * get permission map of user to permission
   *
   * @return KaleidoUser to Permission map
   */
  public Map<KaleidoUser, Permission> getPermittedUserPermissions() {
    // Returns the live map, so changes through it alter this ACL. toKaleidoAcl relies on this to
    // fill the map.
    return permittedUsersPermission;
  }

  /**
   * set Permission map to KaleidoAcl
   *
   * @param permittedUserPermissions Map of user to permission
   * @return this
   */
  public KaleidoAcl setPermittedUserPermissions(@Nonnull Map<KaleidoUser, Permission> permittedUserPermissions) {
    // The argument is copied, so later changes to it do not affect this ACL.
    permittedUsersPermission = new HashMap<>(permittedUserPermissions);
    return this;
  }

  /**
   * get permission of specified user
   *
   * @param kaleidoUser user to get permission
   * @return permission of specified user
   */
  public Permission getPermittedUserPermission(@Nonnull KaleidoUser kaleidoUser) {
    return permittedUsersPermission.get(kaleidoUser);
  }

  /**
   * add permitted user permission to KaleidoAcl
   *
   * @param kaleidoUser user to add permission
   * @param permission  permission to be added
   * @return this
   */
  public KaleidoAcl addPermittedUserPermission(@Nonnull KaleidoUser kaleidoUser, @Nonnull Permission permission) {
    permittedUsersPermission.put(kaleidoUser, permission);
    return this;
  }

  /**
   * remove permission of specified user
   *
   * @param kaleidoUser user to remove
   * @return this
   */
  public KaleidoAcl removePermittedUserPermission(@Nonnull KaleidoUser kaleidoUser) {
    permittedUsersPermission.remove(kaleidoUser);
    return this;
  }

  /**
   * transform kaleidoAcl to dataProperty
   *
   * @return transformed dataProperty
   */
  DataProperty toDataProperty() {
    Map<Dtuid, PrivKaleidoAce.Ace> privPermittedUserDkAce = null;
    // An empty or null user map is passed on as null, not as an empty map.
    if (permittedUsersPermission != null && permittedUsersPermission.size() > 0) {
      privPermittedUserDkAce = new HashMap<>();
      for (Entry<KaleidoUser, Permission> e : permittedUsersPermission.entrySet()) {
        Dtuid duid = e.getKey().getUid();
        PrivPermission.FullPermission fullPermission = PrivPermission.FullPermission.fromPermission(e.getValue());
        PrivKaleidoAce.Ace dkAce = new PrivKaleidoAce.Ace(fullPermission);
        privPermittedUserDkAce.put(duid, dkAce);
      }
    }

    return new DataProperty(
        null,
        new PrivKaleidoAce.Ace(publicPermission, PrivTimestamp.Timestamp.oldest),
        privPermittedUserDkAce,
        null
    );
  }

  @Override
  public int hashCode() {
    return publicPermission.hashCode() + permittedUsersPermission.hashCode() * 32;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null)
      return false;
    if (this == o)
      return true;
    if (!(o instanceof KaleidoAcl))
      return false;

    KaleidoAcl ar = (KaleidoAcl) o;

    // Public permissions are compared with != rather than equals.
    if (ar.getPublicPermission() != publicPermission)
      return false;

    // Equal sizes, together with every key of the other map being present here with an equal
    // value, make the two maps equal.
    if (ar.getPermittedUserPermissions().size() != permittedUsersPermission.size())
      return false;

    for (Entry<KaleidoUser, Permission> e : ar.getPermittedUserPermissions().entrySet()) {
      if (permittedUsersPermission.containsKey(e.getKey()) == false)
        return false;

      if (permittedUsersPermission.get(e.getKey()).equals(e.getValue()) == false)
        return false;
    }

    return true;
  }
}
