// Stand-in for the host app's entity-manager factory (this process has none; only the type is used).
package com.tencent.mobileqq.persistence;

public class EntityManagerFactory {
}
