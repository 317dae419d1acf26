// Stand-in for the host app's persistence entity base: a plain base class.
package com.tencent.mobileqq.persistence;

public class Entity {
}
