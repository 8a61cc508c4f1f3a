/*
 * Super-user entity that reports itself as a system user, created with a random login, a random
 * password and a localized full name.
 */
package jetbrains.youtrack.imports.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.math.BigInteger;
import java.security.SecureRandom;

import jetbrains.charisma.persistence.user.SuperUserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ImportUserImpl extends SuperUserImpl {
  private static String __ENTITY_TYPE__ = "ImportUser";
  private static String LOGIN_PREFIX = "import_user_";

  public ImportUserImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity_ = super._constructor(_entityType_);
    SecureRandom random = new SecureRandom();
    // The login is "import_user_" followed by the decimal digits of a secure random long.
    String id = String.valueOf(Math.abs(random.nextLong()));
    PrimitiveAssociationSemantics.set(entity_, "login", LOGIN_PREFIX + id, String.class);
    // The password is 256 random bits written in base 32 and stored only through setHashed; the
    // plain value is not kept anywhere else.
    PrimitiveAssociationSemantics.setHashed(entity_, "password", new BigInteger(256, random).toString(32));
    PrimitiveAssociationSemantics.set(entity_, "fullName", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImportUser.YouTrack_importer"), String.class);
    return entity_;
  }

  /**
   * Always reports a system user, whatever the entity.
   */
  public boolean isSystem(Entity entity_) {
    return true;
  }

  public static Entity constructor() {
    return ((ImportUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
