/*
 * Name index session that passes storage work to a store session opened from the index at
 * construction. addName and query first check the name's script and language domain unless
 * allLanguageSupport is set, then replace the name with its completed form. query works on a copy
 * of the query and reads a store cursor. It either hands the cursor to the index filter or
 * collects results within the maximum count and minimum score. It closes the cursor and returns an
 * iterable that can be iterated only once. Both bulk addNames overloads throw, and the remaining
 * operations forward directly to the store session.
 */
package com.dorrolia.rni.index.internal;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.index.INameIndexSession;
import com.dorrolia.rni.index.INameIndexTransaction;
import com.dorrolia.rni.index.NameIndexException;
import com.dorrolia.rni.index.NameIndexQuery;
import com.dorrolia.rni.index.NameIndexQueryResult;
import com.dorrolia.rni.index.StandardNameIndex;
import com.dorrolia.rni.index.UnsupportedNameDomainException;
import com.dorrolia.rni.match.Entity;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.internal.Matchable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class NameIndexSession extends AbstractNameIndexSession implements INameIndexSession {

   /**
    * Results are already held in a list by the time this is built, so iterating never touches the
    * closed cursor.
    */
   private class ResultIterable implements Iterable<NameIndexQueryResult> {

      Iterator<NameIndexQueryResult> iterator;

      ResultIterable(Iterator<NameIndexQueryResult> iterator) {
         this.iterator = iterator;
      }

      @Override
      public Iterator<NameIndexQueryResult> iterator() {
         // The iterator is handed out once and then cleared, so a second iterator() call throws.
         if (this.iterator == null) {
            throw new RuntimeException("NameIndexLookupResult Iterables only support one iteration.");
         }
         Iterator<NameIndexQueryResult> i = this.iterator;
         this.iterator = null;
         return i;
      }

   }

   /**
    * Loaded once, when the class is initialized.
    */
   private static final Params PARAM = ParameterProfile.getStaticParameterSet(Params.class);

   public static class Params extends StaticParameterSet {

      // if true, allow any language/script pair; if false, constrain to the index's supported domains.
      boolean allLanguageSupport;

      @Override
      protected void setUp() {
          allLanguageSupport = getBoolean("allLanguageSupport");
      }
   }

   final StandardNameIndex index;
   /**
    * Every storage, transaction and lifecycle call goes through this session, which close shuts.
    */
   private final IIndexStoreSession<Name, NameIndexQuery, INameIndexStoreCursor> storeSession;

   public NameIndexSession(StandardNameIndex index)
         throws NameIndexException {
      this.index = index;
      this.storeSession = index.getStore().openSession();
   }

   @Override
   public void addNames(List<Name> names)
         throws NameIndexException {
      // Always rejected, whatever list is given.
      throw new RuntimeException("Unsupported operation.");
   }

   @Override
   public void addName(Name name)
         throws NameIndexException {
      /* Check if we need to check for supported languages/scripts. */
      if (!PARAM.allLanguageSupport && !index.isInSupportedDomain(name)) {
         throw new UnsupportedNameDomainException(name, String.format(
               "Name to index (%s) is not in a supported script/language "
               + "text domain: %s/%s",
               name.getData(), name.getScript().englishName(),
               name.getLanguage().languageName()));
      }
      // The completed name is stored, not the one passed in.
      Name processedName = name.obtainCompletedName();
      this.storeSession.addDocument(processedName);
   }

   @Override
   public void addNames(Map<String, List<Matchable>> names) {
      // Always rejected, whatever map is given.
      throw new RuntimeException("Unsupported operation.");
   }

   @Override
   public Iterable<NameIndexQueryResult> query(NameIndexQuery query,
         ExecutorService executorService)
         throws NameIndexException, IOException, NameMatchingException {
      // Make a defensive copy since we might change the query (complete the name) and then
      // pass it to the implementation.
      NameIndexQuery nisq = new NameIndexQuery(query);

      // Only a query carrying test name data is checked and completed, and the completed name is
      // set on the copy, so the caller's query is unchanged.
      if (nisq.isTestNameData()) {
         if (!PARAM.allLanguageSupport && !index.isInSupportedDomain(nisq.getName())) {
            throw new UnsupportedNameDomainException(
                  nisq.getName(),
                  String.format("Lookup name (%s) is not in a supported script/language text domain: %s/%s",
                        nisq.getName().getData(),
                        nisq.getName().getScript().englishName(),
                        nisq.getName().getLanguage().languageName()));
         }
         Name completedName = nisq.getName().obtainCompletedName();
         // re-set the modified query.
         nisq.setName(completedName);
      }

      List<NameIndexQueryResult> acceptedResults = new ArrayList<>();

      // The cursor closes when this block ends, so all results are gathered first.
      try (INameIndexStoreCursor cursor = this.storeSession.query(nisq)) {

         if (query.isTestNameData() && this.index.getFilter() != null) {
            boolean optimizeDuplicates = this.index.getDataModelFlags().isOptimizeDuplicateNames();
            // The filter chooses the results itself, given the cursor's query statistics, the
            // index's duplicate-name flag and the caller's executor.
            acceptedResults = this.index.getFilter().stableQuery(
                  nisq, cursor, cursor.getQueryStats(), optimizeDuplicates,
                  executorService);
         } else {
            int nameCount = 0;
            // Example: with a maximum of 2, a minimum of 0.5 and scores 0.9, 0.3, 0.8, 0.7, the
            // accepted scores are 0.9 and 0.8. 0.3 is under the minimum and 0.7 comes after the
            // limit is reached.
            for (NameIndexQueryResult storeResult : cursor) {
               // A maximum of UNLIMITED_RESULTS means no limit. Results below the minimum score
               // are skipped without counting. The loop never breaks, so the cursor is always read
               // to the end.
               if (((nameCount < query.getMaximumResultsToReturn())
                     || (query.getMaximumResultsToReturn() == IndexQuery.UNLIMITED_RESULTS))
                   && (storeResult.getMatchScore() >= query.getMinimumScoreToCheck())) {
                  acceptedResults.add(storeResult);
                  nameCount++;
               }
            }
         }
      }

      return new ResultIterable(acceptedResults.iterator());
   }

   @Override
   public void deleteName(String key)
         throws NameIndexException {
      // Deletion goes by key alone, with no domain check.
      this.storeSession.deleteDocument(key);
   }

   @Override
   public void addEntity(Entity entity)
         throws NameIndexException {
      this.storeSession.addEntity(entity);
   }

   @Override
   public Entity retrieveEntity(String entityUID)
         throws NameIndexException {
      return this.storeSession.retrieveEntity(entityUID);
   }

   @Override
   public void deleteEntity(String entityUID)
         throws NameIndexException {
      this.storeSession.deleteEntity(entityUID);
   }

   @Override
   public void optimize()
         throws NameIndexException {
      this.storeSession.optimize();
   }

   @Override
   public void commit()
         throws NameIndexException {
      this.storeSession.commit();
   }

   @Override
   public void rollback() throws NameIndexException {
      this.storeSession.rollback();
   }

   @Override
   public void rollbackIfSupported() throws NameIndexException {
      this.storeSession.rollbackIfSupported();
   }

   @Override
   public INameIndexTransaction startTransaction()
         throws NameIndexException {
      // The transaction object comes straight from the store session.
      return this.storeSession.startTransaction();
   }

   @Override
   public void endTransaction()
         throws NameIndexException {
      this.storeSession.endTransaction();
   }

   @Override
   public void close()
         throws NameIndexException {
      // Closes the store session opened in the constructor.
      this.storeSession.close();
   }

}
