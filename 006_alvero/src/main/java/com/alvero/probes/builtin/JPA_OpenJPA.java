/*
 * Records OpenJPA activity in a single table. Each nested probe class matches library methods,
 * opens a row in onEnter through enter, and completes it in onExit through exit with the method
 * name, a detail string and any thrown exception. Unlike the EclipseLink probes, these keep no
 * nesting counter. Every matched call gets its own row, including queries and JDBCStoreManager
 * loads that run inside other probed calls.
 */
package com.alvero.probes.builtin;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.probes.MethodName;
import com.alvero.probes.MethodPattern;
import com.alvero.probes.OnEnterResult;
import com.alvero.probes.Param;
import com.alvero.probes.ReflectionUtil;
import com.alvero.probes.ReturnValue;
import com.alvero.probes.StringColumn;
import com.alvero.probes.Table;
import com.alvero.probes.This;
import com.alvero.probes.ThrownException;

public class JPA_OpenJPA {
   /**
    * Method and Detail text columns, written for each row in exit.
    */
   private static final class RequestTable extends Table {
      private final StringColumn myMethod = new StringColumn("Method");
      private final StringColumn myDetail = new StringColumn("Detail");

      public RequestTable(@NotNull String name) {
         super(JPA_OpenJPA.class, name, 161L);
      }
   }

   /**
    * One table shared by all probe classes here, so their rows are grouped under this name.
    */
   private static final RequestTable TABLE = new RequestTable("JPA/OpenJPA");

   @MethodPattern(value = {
         "org.apache.openjpa.persistence.*Query*:getResultList() java.util.List",
         "org.apache.openjpa.persistence.*Query*:executeUpdate() int",
   })
   public static final class Query {
      public static int onEnter() {
         // Each matched getResultList or executeUpdate call opens a row, whether or not it runs
         // inside another probed call.
         return enter();
      }

      public static void onExit(
            @OnEnterResult int rowIndex,
            @This Object query,
            @MethodName String methodToReport,
            @ThrownException Throwable exception
      ) {
         // When Table.shouldIgnoreRow rejects the index, nothing is written and the query object
         // is not inspected.
         if (Table.shouldIgnoreRow(rowIndex)) {
            return;
         }

         String queryDetail = getQueryDetail(query);
         // Query text when getQueryString returned one, otherwise the query's class name.
         String detail = queryDetail != null ? queryDetail : query.getClass().getName();
         exit(rowIndex, methodToReport, detail, exception);
      }
   }

   @MethodPattern(value = {
         "org.apache.openjpa.persistence.EntityManagerImpl : persist(Object) void",
         "org.apache.openjpa.persistence.EntityManagerImpl : find(Class, Object)",
         "org.apache.openjpa.persistence.EntityManagerImpl : find(Class, Object, jakarta.persistence.LockModeType, java.util.Map)",
         "org.apache.openjpa.persistence.EntityManagerImpl : find(Class, Object, javax.persistence.LockModeType, java.util.Map)",
         "org.apache.openjpa.persistence.EntityManagerImpl : close()",
   })
   public static final class EMMethod {
      public static int onEnter() {
         return enter();
      }

      public static void onExit(
            @OnEnterResult int rowIndex,
            @Param(1) Object entityOrClass,
            @MethodName String methodToReport,
            @ThrownException Throwable exception
      ) {
         if (Table.shouldIgnoreRow(rowIndex)) {
            return;
         }
         // find passes a Class, which is used directly, so find(Customer.class, id) gives
         // Customer's name. persist passes an entity, whose runtime class is used. A null first
         // argument leaves the detail null.
         Class<?> entityClass = entityOrClass != null ? (entityOrClass instanceof Class ? (Class<?>) entityOrClass : entityOrClass.getClass()) : null;
         exit(rowIndex, methodToReport, entityClass != null ? entityClass.getName() : null, exception);
      }
   }

   @MethodPattern(value = "org.apache.openjpa.jdbc.kernel.JDBCStoreManager : load(*OpenJPAStateManager, java.util.BitSet, *FetchConfiguration, int, Object)")
   public static final class other {
      public static int onEnter() {
         // One row per store load, reported with the method name and no detail.
         return enter();
      }

      public static void onExit(
            @OnEnterResult int rowIndex,
            @MethodName String methodToReport,
            @ThrownException Throwable exception
      ) {
         exit(rowIndex, methodToReport, null, exception);
      }
   }

   @MethodPattern(value = {
         "org.apache.openjpa.persistence.EntityManagerImpl : begin() void",
         "org.apache.openjpa.persistence.EntityManagerImpl : commit() void",
   })
   public static final class Commit {
      public static int onEnter() {
         // begin and commit are matched on EntityManagerImpl itself; each row carries only the
         // method name.
         return enter();
      }

      public static void onExit(
            @OnEnterResult int rowIndex,
            @MethodName String methodToReport,
            @ThrownException Throwable exception
      ) {
         exit(rowIndex, methodToReport, null, exception);
      }
   }

   @MethodPattern(value = "org.apache.openjpa.persistence.PersistenceProviderImpl : createEntityManagerFactory(String, String, java.util.Map)")
   public static final class createEMF {
      public static int onEnter() {
         return enter();
      }

      public static void onExit(
            @OnEnterResult int rowIndex,
            @ReturnValue @Nullable Object returned,
            @Param(1) String name,
            @ThrownException Throwable exception
      ) {
         if (Table.shouldIgnoreRow(rowIndex)) {
            return;
         }
         // Fixed label plus the name from the first argument. For "app" and a null factory the
         // detail reads "app (result: null)", otherwise just "app".
         exit(rowIndex, "createEntityManagerFactory", name + (returned != null ? "" : " (result: null)"), exception);
      }
   }

   @MethodPattern(value = "org.apache.openjpa.persistence.EntityManagerFactoryImpl : close()")
   public static final class closeEMF {
      public static int onEnter() {
         return enter();
      }

      public static void onExit(
            @OnEnterResult int rowIndex,
            @ThrownException Throwable exception
      ) {
         // A fixed label distinguishes factory closes from EntityManager close rows written by
         // EMMethod.
         exit(rowIndex, "EntityManagerFactory.close", null, exception);
      }
   }

   @MethodPattern(value = {
         "org.apache.openjpa.persistence.EntityManagerFactoryImpl : createEntityManager(java.util.Map)",
   })
   public static final class CreateEM {
      public static int onEnter() {
         return enter();
      }

      public static void onExit(
            @OnEnterResult int rowIndex,
            @ReturnValue @Nullable Object returned,
            @ThrownException Throwable exception
      ) {
         // Detail is set only when no EntityManager was returned.
         exit(rowIndex, "createEntityManager", returned == null ? "result: null" : null, exception);
      }
   }

   @Nullable
   private static String getQueryDetail(@NotNull Object query) {
      // Asks the query object itself for its text through a no-argument method. A null result
      // makes the caller use the class name instead.
      return (String) ReflectionUtil.callMethod0(query, "getQueryString");
   }

   static int enter() {
      return TABLE.createRow();
   }

   /**
    * Closes the row with any thrown exception, then stores method and detail under the same index,
    * which must come from enter.
    */
   static void exit(@OnEnterResult int rowIndex, @MethodName String methodToReport, @Nullable String detail, @Nullable Throwable error) {
      TABLE.closeRow(rowIndex, error);
      TABLE.myMethod.setValue(rowIndex, methodToReport);
      TABLE.myDetail.setValue(rowIndex, detail);
   }
}
