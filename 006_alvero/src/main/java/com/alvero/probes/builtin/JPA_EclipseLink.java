/*
 * Records EclipseLink JPA activity as rows of one table. Each nested probe class matches a set of
 * library methods, opens a row in onEnter through enter, and fills it in onExit through exit with
 * the method name, a detail string and any thrown exception. A per-thread nesting counter decides
 * which calls get rows. It is raised in onEnter and lowered in onExit by every probe except other.
 * Nested queries, and database calls made inside another probed call, are skipped by returning 0
 * from onEnter. The counter stays correct only if every incrementing onEnter is paired with its
 * onExit on the same thread.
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

public class JPA_EclipseLink {
   /**
    * Table with a Method and a Detail text column, both written for each row in exit.
    */
   private static final class RequestTable extends Table {
      private final StringColumn myMethod = new StringColumn("Method");
      private final StringColumn myDetail = new StringColumn("Detail");

      public RequestTable(@NotNull String name) {
         super(JPA_EclipseLink.class, name, 161L);
      }
   }

   /**
    * Single table shared by every probe class in this file, so all their rows land under this one
    * name.
    */
   private static final RequestTable TABLE = new RequestTable("JPA/EclipseLink");

   @MethodPattern(value = {
         "org.eclipse.persistence.*Query*:getResultList() java.util.List",
         "org.eclipse.persistence.*Query*:getSingleResult() Object",
         "org.eclipse.persistence.*Query*:executeUpdate() int",
   })
   public static final class Query {
      public static int onEnter() {
         // The increment comes before the check, so the check counts this call too. A top-level
         // query sees 1 and gets a row, while a query run from inside find (level already 1) sees
         // 2 and returns 0.
         incCallLevel();
         // only the outermost query call gets a row
         if (getCallLevel() > 1) {
            return 0;
         }
         return enter();
      }

      public static void onExit(
            @OnEnterResult int rowIndex,
            @This Object query,
            @MethodName String methodToReport,
            @ThrownException Throwable exception
      ) {
         // Lowered before the ignore check, so calls that got no row still restore the counter.
         decCallLevel();

         if (Table.shouldIgnoreRow(rowIndex)) {
            return;
         }

         String queryDetail = getQueryDetail(query);
         // Falls back to the query's class name when neither a query name nor JPQL or SQL text
         // could be read.
         String detail = queryDetail != null ? queryDetail : query.getClass().getName();
         exit(rowIndex, methodToReport, detail, exception);
      }
   }

   @MethodPattern(value = {
         "org.eclipse.persistence.internal.jpa.EntityManagerImpl : persist(Object) void",
         "org.eclipse.persistence.internal.jpa.EntityManagerImpl : find(Class, Object, jakarta.persistence.LockModeType, java.util.Map)",
         "org.eclipse.persistence.internal.jpa.EntityManagerImpl : find(Class, Object, javax.persistence.LockModeType, java.util.Map)",
         "org.eclipse.persistence.internal.jpa.EntityManagerImpl : close()",
   })
   public static final class EMMethod {
      public static int onEnter() {
         incCallLevel();
         return enter();
      }

      public static void onExit(
            @OnEnterResult int rowIndex,
            @Param(1) Object entityOrClass,
            @MethodName String methodToReport,
            @ThrownException Throwable exception
      ) {
         decCallLevel();
         if (Table.shouldIgnoreRow(rowIndex)) {
            return;
         }
         // The first argument of find is a Class and is used as is, so find(Customer.class, id)
         // gives Customer's name. The argument of persist is an entity, whose runtime class is
         // used. A null first argument gives a null detail.
         Class<?> entityClass = entityOrClass != null ? (entityOrClass instanceof Class ? (Class<?>) entityOrClass : entityOrClass.getClass()) : null;
         exit(rowIndex, methodToReport, entityClass != null ? entityClass.getName() : null, exception);
      }
   }

   // low-level database calls are reported only outside of the other probed JPA calls
   @MethodPattern(value = {
         "org.eclipse.persistence.internal.databaseaccess.DatabaseAccessor : basicBeginTransaction(*)",
         "org.eclipse.persistence.internal.databaseaccess.DatabaseAccessor : basicCommitTransaction(*)",
         "org.eclipse.persistence.internal.databaseaccess.DatabaseAccessor : basicExecuteCall(*)",
         "org.eclipse.persistence.internal.databaseaccess.DatabaseAccessor : basicRollbackTransaction(*)",
   })
   public static final class other {
      public static int onEnter() {
         // No increment here. A database call made inside commit sees level 1 (raised by Commit)
         // and returns 0, while one issued outside every probed JPA call sees 0 and gets a row.
         if (getCallLevel() > 0) return 0;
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
         "org.eclipse.persistence.internal.jpa.transaction.EntityTransactionImpl : begin() void",
         "org.eclipse.persistence.internal.jpa.transaction.EntityTransactionImpl : commit() void",
   })
   public static final class Commit {
      public static int onEnter() {
         incCallLevel();
         return enter();
      }

      public static void onExit(
            @OnEnterResult int rowIndex,
            @MethodName String methodToReport,
            @ThrownException Throwable exception
      ) {
         decCallLevel();
         exit(rowIndex, methodToReport, null, exception);
      }
   }

   @MethodPattern(value = "org.eclipse.persistence.jpa.PersistenceProvider : createEntityManagerFactory(String, java.util.Map)")
   public static final class createEMF {
      public static int onEnter() {
         incCallLevel();
         return enter();
      }

      public static void onExit(
            @OnEnterResult int rowIndex,
            @ReturnValue @Nullable Object returned,
            @Param(1) String name,
            @ThrownException Throwable exception
      ) {
         decCallLevel();
         if (Table.shouldIgnoreRow(rowIndex)) {
            return;
         }

         // Uses a fixed method label and the name from the first argument. For name "app" and a
         // null factory the detail reads "app (result: null)"; a non-null factory leaves just
         // "app".
         exit(rowIndex, "createEntityManagerFactory", name + (returned != null ? "" : " (result: null)"), exception);
      }
   }

   @MethodPattern(value = "org.eclipse.persistence.internal.jpa.EntityManagerFactoryDelegate : close()")
   public static final class closeEMF {
      public static int onEnter() {
         incCallLevel();
         return enter();
      }

      public static void onExit(
            @OnEnterResult int rowIndex,
            @ThrownException Throwable exception
      ) {
         decCallLevel();
         // A fixed label rather than the reported method name, so factory closes read differently
         // from the EntityManager close rows written by EMMethod.
         exit(rowIndex, "EntityManagerFactory.close", null, exception);
      }
   }

   @MethodPattern(value = {
         "org.eclipse.persistence.internal.jpa.EntityManagerFactoryDelegate : createEntityManagerImpl(java.util.Map, jakarta.persistence.SynchronizationType)",
         "org.eclipse.persistence.internal.jpa.EntityManagerFactoryDelegate : createEntityManagerImpl(java.util.Map, javax.persistence.SynchronizationType)",
   })
   public static final class CreateEM {
      public static int onEnter() {
         incCallLevel();
         return enter();
      }

      public static void onExit(
            @OnEnterResult int rowIndex,
            @ReturnValue @Nullable Object returned,
            @ThrownException Throwable exception
      ) {
         decCallLevel();
         // Detail is set only when no EntityManager came back; otherwise it stays null.
         exit(rowIndex, "createEntityManager", returned == null ? "result: null" : null, exception);
      }
   }

   // query name and JPQL (or SQL if there is no JPQL) of the underlying database query
   @Nullable
   private static String getQueryDetail(@NotNull Object query) {
      // Reads the queryName and databaseQuery fields reflectively. JPQL is preferred, and SQL is
      // asked for only when getJPQLString returns null. Without a databaseQuery, only the name is
      // used.
      String queryName = (String) ReflectionUtil.getFieldValue(query, "queryName");
      String jpqlOrSql = null;
      Object databaseQuery = ReflectionUtil.getFieldValue(query, "databaseQuery");
      if (databaseQuery != null) {
         jpqlOrSql = (String) ReflectionUtil.callMethod0(databaseQuery, "getJPQLString");
         if (jpqlOrSql == null) {
            jpqlOrSql = (String) ReflectionUtil.callMethod0(databaseQuery, "getSQLString");
         }
      }
      return composeString(queryName, " = ", jpqlOrSql);
   }

   static int enter() {
      return TABLE.createRow();
   }

   /**
    * Closes the row with the thrown exception (null on normal return), then stores method and
    * detail under the same index. rowIndex must be one returned by enter.
    */
   static void exit(@OnEnterResult int rowIndex, @MethodName String methodToReport, @Nullable String detail, @Nullable Throwable error) {
      TABLE.closeRow(rowIndex, error);
      TABLE.myMethod.setValue(rowIndex, methodToReport);
      TABLE.myDetail.setValue(rowIndex, detail);
   }

   @Nullable
   private static String composeString(@Nullable String s1, String separator, @Nullable String s2) {
      // Both parts null yields null, which makes the query probe fall back to the class name.
      if (s1 == null && s2 == null) {
         return null;
      }
      // The separator appears only when both parts are non-null. ("byId", " = ", "SELECT e FROM E
      // e") gives "byId = SELECT e FROM E e". With only the name it gives "byId", and with only
      // the text it gives the text alone.
      return (s1 != null ? s1 : "") + (s1 != null && s2 != null ? separator : "") + (s2 != null ? s2 : "");
   }

   // per-thread nesting depth of probed calls
   private static final ThreadLocal<int[]> ourCallLevelCount = ThreadLocal.withInitial(() -> new int[1]);

   private static void decCallLevel() {
      // A one-element int array serves as a mutable per-thread counter, so updates need no
      // ThreadLocal.set call, and each thread counts its own nesting.
      ourCallLevelCount.get()[0]--;
   }

   private static void incCallLevel() {
      ourCallLevelCount.get()[0]++;
   }

   private static int getCallLevel() {
      // Number of probed calls open on this thread, other excluded; 0 outside all of them.
      return ourCallLevelCount.get()[0];
   }
}
