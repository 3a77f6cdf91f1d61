/*
 * Stand-in for the CPU's hardware counters, which these machines lack. Loaded ahead of the PAPI
 * C library with LD_PRELOAD, it answers the event-set calls that the glue makes; the real library
 * still answers init, threads, event and hardware information, and shutdown.
 *
 * PAPI_STANDIN_COUNTS names events by their preset names and gives each a count, e.g.
 * PAPI_L2_DCA=1000,PAPI_L2_DCM=250,PAPI_L2_DCH=750. Each read or stop finds that many new events
 * of each named event since the previous read, start or reset; other events count 0.
 */
#include <papi.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SETS   64
#define MAX_EVENTS 16

static struct {
	int used, running, reads, num;
	int events[MAX_EVENTS];
} sets[MAX_SETS];

static int valid(int s)
{
	return s >= 0 && s < MAX_SETS && sets[s].used;
}

static long long count_of(int event)
{
	const char *p = getenv("PAPI_STANDIN_COUNTS");
	char name[PAPI_MAX_STR_LEN];
	long long n;
	int code, len;

	while (p && sscanf(p, " %127[^=]=%lld%n", name, &n, &len) == 2) {
		if (PAPI_event_name_to_code(name, &code) == PAPI_OK && code == event)
			return n;
		p = strchr(p + len, ',');
		if (p)
			p++;
	}
	return 0;
}

static void fill(int s, long long *values)
{
	sets[s].reads++;
	for (int i = 0; i < sets[s].num; i++)
		values[i] = sets[s].reads * count_of(sets[s].events[i]);
}

int PAPI_create_eventset(int *EventSet)
{
	for (int s = 0; s < MAX_SETS; s++)
		if (!sets[s].used) {
			memset(&sets[s], 0, sizeof sets[s]);
			sets[s].used = 1;
			*EventSet = s;
			return PAPI_OK;
		}
	return PAPI_ENOMEM;
}

int PAPI_add_event(int EventSet, int Event)
{
	char name[PAPI_MAX_STR_LEN];

	if (!valid(EventSet))
		return PAPI_ENOEVST;
	if (PAPI_event_code_to_name(Event, name) != PAPI_OK)
		return PAPI_ENOEVNT;
	if (sets[EventSet].num == MAX_EVENTS)
		return PAPI_ECNFLCT;
	sets[EventSet].events[sets[EventSet].num++] = Event;
	return PAPI_OK;
}

int PAPI_remove_event(int EventSet, int EventCode)
{
	if (!valid(EventSet))
		return PAPI_ENOEVST;
	for (int i = 0; i < sets[EventSet].num; i++)
		if (sets[EventSet].events[i] == EventCode) {
			memmove(&sets[EventSet].events[i], &sets[EventSet].events[i + 1],
					(--sets[EventSet].num - i) * sizeof(int));
			return PAPI_OK;
		}
	return PAPI_EINVAL;
}

int PAPI_start(int EventSet)
{
	if (!valid(EventSet))
		return PAPI_ENOEVST;
	if (sets[EventSet].running)
		return PAPI_EISRUN;
	sets[EventSet].running = 1;
	sets[EventSet].reads = 0;
	return PAPI_OK;
}

int PAPI_read(int EventSet, long long *values)
{
	if (!valid(EventSet))
		return PAPI_ENOEVST;
	fill(EventSet, values);
	return PAPI_OK;
}

int PAPI_reset(int EventSet)
{
	if (!valid(EventSet))
		return PAPI_ENOEVST;
	sets[EventSet].reads = 0;
	return PAPI_OK;
}

int PAPI_stop(int EventSet, long long *values)
{
	if (!valid(EventSet))
		return PAPI_ENOEVST;
	if (!sets[EventSet].running)
		return PAPI_ENOTRUN;
	fill(EventSet, values);
	sets[EventSet].running = 0;
	return PAPI_OK;
}

int PAPI_cleanup_eventset(int EventSet)
{
	if (!valid(EventSet))
		return PAPI_ENOEVST;
	sets[EventSet].num = 0;
	return PAPI_OK;
}

int PAPI_destroy_eventset(int *EventSet)
{
	if (!valid(*EventSet))
		return PAPI_ENOEVST;
	sets[*EventSet].used = 0;
	*EventSet = PAPI_NULL;
	return PAPI_OK;
}
